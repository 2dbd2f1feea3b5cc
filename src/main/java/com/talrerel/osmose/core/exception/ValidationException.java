/*
 * Unchecked exception with an optional message; isExactType is true only for this precise class,
 * and a null argument throws NullPointerException.
 */
package com.talrerel.osmose.core.exception;

public class ValidationException extends RuntimeException {
    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }

    public static boolean isExactType(Throwable throwable) {
        return throwable.getClass().equals(ValidationException.class);
    }
}
