package kd.bos.exception;

/**
 * Stand-in for the platform: a business error; its message is the given text or the error code's
 * message. Thrown from a plug-in it fails the operation.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
