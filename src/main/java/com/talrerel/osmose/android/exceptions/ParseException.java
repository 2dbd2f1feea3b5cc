/*
 * A RuntimeException with a message or none; both constructors only pass on to the superclass.
 */
package com.talrerel.osmose.android.exceptions;

/**
 * Signifies an exception when marshalling data.
 */
public final class ParseException extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it.
     */
    public ParseException(String msg) {
        super(msg);
    }

    public ParseException() { /* Empty */ }
}
