/*
 * Stand-in for the host platform's logger (kd.bos): the calls the code makes, on java.util.logging.
 */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
