package com.talrerel.graphics;

/**
 * Thrown in a data conversion / model loading context to tell exactly where the error come from.
 **/
public final class ModelException extends RuntimeException {
    /**
     * Message example: className "Foo" and message "bad" give "[Foo] : bad".
     */
    public ModelException(final String className, final String message) {
        super("[" + className + "] : " + message);
    }
}
