/*
 * Unchecked exception with public, mutable errorCode and retryable fields that no constructor
 * sets, so they default to 0 and false.
 */
package com.talrerel.osmose.core.exception;

public class SceneException extends RuntimeException {

    public int errorCode;
    public boolean retryable;

    public SceneException() {
        super();
    }

    public SceneException(String message) {
        super(message);
    }

    public SceneException(String message, Throwable ex) {
        super(message, ex);
    }

    public static boolean isExactType(Throwable throwable) {
        return throwable.getClass().equals(SceneException.class);
    }
}
