/*
 * Single-method interface that supplies a double value on demand.
 */
package com.talrerel.osmose.android.util;

public interface ValueProvider {
    double getValue();
}
