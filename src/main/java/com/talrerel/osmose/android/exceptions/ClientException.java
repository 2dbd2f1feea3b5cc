package com.talrerel.osmose.android.exceptions;

/**
 * Signifies something is wrong with the client.
 */
public final class ClientException extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it.
     */
    public ClientException(String msg) {
        super(msg);
    }

    public ClientException() { /* Empty */ }
}
