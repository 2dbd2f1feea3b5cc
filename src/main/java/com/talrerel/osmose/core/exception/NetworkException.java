/*
 * Unchecked exception built empty, from a message, or from a cause.
 */
package com.talrerel.osmose.core.exception;

public class NetworkException extends RuntimeException {
    public NetworkException() {
        super();
    }

    public NetworkException(String s) {
        super(s);
    }

    /**
     * Throwable then takes the cause's toString as its message.
     */
    public NetworkException(Throwable throwable) {
        super(throwable);
    }

    public static boolean isExactType(Throwable throwable) {
        return throwable.getClass().equals(NetworkException.class);
    }
}
