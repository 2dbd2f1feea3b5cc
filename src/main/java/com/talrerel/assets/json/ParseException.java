/*
 * Unchecked exception for parse failures that records, along with its message, the line and column
 * where the failure was found.
 */
package com.talrerel.assets.json;

public final
class ParseException extends RuntimeException {
    protected int line;
    /**
     * Set only by the constructor; being protected in a final class, they are reachable only from
     * this package.
     */
    protected int column;
    /**
     * Never assigned here, so getMessage falls back to it only if another path sets it.
     */
    protected Exception cause = null;
    
    public
    ParseException(String message, int line, int column) {
        super(message);
        this.line = line;
        this.column = column;
    }
    
    @Override
    public final String getMessage() {
        String message = super.getMessage();
        // The cause's message is used only when this exception has no message of its own.
        return message == null && this.cause != null ? this.cause.getMessage() : message;
    }
}
