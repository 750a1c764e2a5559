package kd.bos.exception;

/**
 * Stand-in for the platform: an error code and its message; the message is what is shown.
 */
public class ErrorCode {

    private final String code;

    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
