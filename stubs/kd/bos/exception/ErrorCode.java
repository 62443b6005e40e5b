package kd.bos.exception;

/**
 * Stand-in for the platform's exception module: an error code and its message pattern
 * ({0}, {1}... stand for the arguments).
 */
public class ErrorCode {
    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
