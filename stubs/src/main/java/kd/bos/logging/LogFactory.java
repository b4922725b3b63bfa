/*
 * Stand-in for the host platform's log factory (kd.bos): hands on to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg) {
                // info writes at FINE, not INFO, so the default java.util.logging setup hides
                // these messages.
                logger.fine(msg);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }
        };
    }
}
