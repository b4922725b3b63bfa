/*
 * Stand-in for the host platform's business exception (kd.bos).
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        // The args are dropped here, unlike the platform exception, which formats them into the
        // message.
        super(errorCode.getMessage());
    }
}
