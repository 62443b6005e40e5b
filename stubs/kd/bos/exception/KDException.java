package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the platform's exception module: a runtime exception carrying an error code, whose
 * message is the code's message with the arguments in it.
 */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
