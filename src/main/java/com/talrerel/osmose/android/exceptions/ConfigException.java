package com.talrerel.osmose.android.exceptions;

/**
 * Signifies an unexpected error in the configuration of the application.
 */
public final class ConfigException extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it when thrown.
     */
    public ConfigException(String msg) {
        super(msg);
    }

    public ConfigException() { /* Empty */ }
}
