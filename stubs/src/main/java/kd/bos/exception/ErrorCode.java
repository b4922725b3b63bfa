/*
 * Stand-in for the host platform's error code (kd.bos): the message the exception carries.
 */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
