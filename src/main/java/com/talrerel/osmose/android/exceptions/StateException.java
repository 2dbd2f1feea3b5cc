package com.talrerel.osmose.android.exceptions;

/**
 * Signifies an unexpected state.
 */
public final class StateException extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it.
     */
    public StateException(String msg) {
        super(msg);
    }

    public StateException() { /* Empty */ }

}
