package kd.bos.exception;

/**
 * Stand-in for the platform: a business error; thrown from a plug-in it fails the operation.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }
}
