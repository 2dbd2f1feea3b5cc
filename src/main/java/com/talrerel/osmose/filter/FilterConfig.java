/*
 * Static tuning shared by every filter, where each triple is read as {min cutoff, beta, derivative
 * cutoff} at indices 0, 1 and 2.
 */
package com.talrerel.osmose.filter;

public final class FilterConfig {

    /**
     * Length of the derivative FIR filter window.
     */
    public static int order = 6;
    protected static final double translationDefault[] = {1, 0.005, 7};
    /**
     * Current and Override are the same array object as Default, so writing one element changes
     * all three; the scale arrays likewise are rotationDefault itself.
     */
    protected static final double translationCurrent[] = translationDefault;
    protected static final double translationOverride[] = translationDefault;
    protected static final double rotationDefault[] = {4, 0.01f, 1.5};
    protected static final double rotationCurrent[] = rotationDefault;
    protected static final double rotationOverride[] = rotationDefault;
    protected static final double scaleDefault[] = rotationDefault;
    protected static final double scaleCurrent[] = rotationDefault;
    protected static final double scaleOverride[] = rotationDefault;
}
