/*
 * Unchecked exception pairing an immutable integer code with its message.
 */
package com.talrerel.osmose.core.exception;

public class CodedException extends RuntimeException {

    public final int code;

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Exact class match, so subclass instances return false.
     */
    public static boolean isExactType(Throwable throwable) {
        return throwable.getClass().equals(CodedException.class);
    }
}
