package com.talrerel.osmose.android.exceptions;

/**
 * Signifies failure when handling responses from the server.
 */
public final class ResponseException extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it when thrown.
     */
    public ResponseException(String msg) {
        super(msg);
    }

    public ResponseException() { /* Empty */ }
}
