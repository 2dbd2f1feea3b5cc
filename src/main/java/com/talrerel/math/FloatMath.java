/*
 * Tests whether a float lies within 1e-14 of zero, inclusive.
 */
package com.talrerel.math;

public final class FloatMath {

    public static boolean isZero(float a) {
        return Math.abs(a) <= 1.0e-14f;
    }
}
