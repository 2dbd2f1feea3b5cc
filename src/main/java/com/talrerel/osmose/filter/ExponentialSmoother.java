/*
 * Holds the mutable state of one exponential smoothing stage; OneEuroFilter reads and writes these
 * fields directly and computes the blended value itself.
 */
package com.talrerel.osmose.filter;

/**
 * Exponential smoother state
 */
public final class ExponentialSmoother {
    double alpha;
    double smoothedValue;
    boolean initialized;
    double rawValue;

    /**
     * Accepts only 0 < alpha ≤ 1; otherwise it throws and keeps the previous alpha.
     */
    final void setAlpha(double pAlpha) throws Exception {
        if (pAlpha <= 0 || pAlpha > 1.0) {
            throw new Exception("alpha should be in (0.0., 1.0] but is : " + String.valueOf(pAlpha));
        }
        this.alpha = pAlpha;
    }

    public ExponentialSmoother(double alpha) throws Exception {
        this.smoothedValue = 0;
        this.rawValue = 0;
        setAlpha(alpha);
        this.initialized = false;
    }
}
