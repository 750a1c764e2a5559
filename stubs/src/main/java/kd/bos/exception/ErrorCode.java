package kd.bos.exception;

/**
 * Stand-in for the platform: an error; the stand-in keeps its message only.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
