/*
 * Declares a single contract: implementers return an int value from getValue.
 */
package com.talrerel.osmose.android.util;

public interface CodeProvider {

    int getValue();
}
