package com.talrerel.osmose.tracking;

/**
 * Callback java-like interface
 */
public interface Callback {

    /**
     * Run a callback implementation.
     */
    void run();
}
