package com.talrerel.osmose.android.exceptions;

/**
 * Signifies an exception when marshalling data.
 */
public final class ParseException2 extends RuntimeException {

    /**
     * Unchecked exception, so callers need not declare it.
     */
    public ParseException2(String msg) {
        super(msg);
    }

    public ParseException2() { /* Empty */ }
}
