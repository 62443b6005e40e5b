package kd.bos.exception;

/**
 * Stand-in for the platform's exception module: the error codes this module uses.
 */
public class BosErrorCode {
    public static final ErrorCode nullError = new ErrorCode("Null value: {0}");
    public static final ErrorCode bOSNotImplemented = new ErrorCode("Not implemented: {0}");
    public static final ErrorCode jedisDataException = new ErrorCode("Redis error: {0}");
}
