package com.talrerel.osmose.android.exceptions;

/**
 * Signifies something is wrong with the server.
 */
public final class ServerException extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it.
     */
    public ServerException(String msg) {
        super(msg);
    }

    public ServerException() { /* Empty */ }
}
