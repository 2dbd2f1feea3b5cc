/*
 * Unchecked exception that wraps an underlying cause; isExactType is true only for this exact
 * class.
 */
package com.talrerel.osmose.core.exception;

public class IoException extends RuntimeException {
    public IoException() {
        super();
    }

    public IoException(Throwable e) {
        super(e);
    }

    public static boolean isExactType(Throwable throwable) {
        return throwable.getClass().equals(IoException.class);
    }
}
