/*
 * Unchecked exception that wraps another throwable as its cause; isExactType excludes subclasses
 * by exact class comparison.
 */
package com.talrerel.osmose.core.exception;

public class WrappedException extends RuntimeException {
    public WrappedException() {
        super();
    }

    public WrappedException(Throwable e) {
        super(e);
    }

    public static boolean isExactType(Throwable throwable) {
        return throwable.getClass().equals(WrappedException.class);
    }
}
