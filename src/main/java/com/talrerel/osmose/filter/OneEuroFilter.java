/*
 * Smooths one scalar signal with a cutoff that adapts to its speed. Each filter call estimates the
 * rate of change from the previous raw value and the sample rate, passes it through the FIR
 * window, and raises the cutoff by beta times its magnitude. The resulting alpha then drives
 * exponential smoothing of the input. init rebuilds both stages and clears the timestamp,
 * discarding all history.
 */
package com.talrerel.osmose.filter;

/**
 * 1€ Filter implementation
 */
public final class OneEuroFilter {
    /**
     * Adaptive cutoff frequency computed by the last filter step.
     */
    public double filtered;
    /**
     * Coefficient
     */
    double beta;
    private double alpha;
    private double minCutoff;
    private double dCutoff;
    private ExponentialSmoother xFilter;
    private FirFilter dxFilter;
    private double lastTime;
    private double dx;
    private double dxFiltered;
    private final double unsetTime;
    private double frequency;

    public OneEuroFilter(double mincutoff, double beta, double dcutoff) throws Exception {
        this.dx = 0;
        this.dxFiltered = 0;
        this.unsetTime = -1;
        // Used as the sample rate until two distinct valid timestamps arrive.
        this.frequency = 40;
        setMinCutoff(mincutoff);
        this.beta = beta;
        setDCutoff(dcutoff);
        init();
    }

    /**
     * Compute the smoothing factor for the current frame frequency
     *
     * @param cutoff cut off frequency
     * @return smoothing factor
     */
    private double computeAlpha(double cutoff) {
        // alpha = 1 / (1 + tau * frequency); for cutoff 1 at 40 Hz, tau ≈ 0.159 and alpha ≈ 0.136,
        // so a higher cutoff follows the input more closely.
        double tau = 1.0 / (2 * Math.PI * cutoff);
        double te = 1.0 / frequency;
        return (1.0 / (1.0 + (tau / te)));
    }

    final void setMinCutoff(double pMinCutoff) throws Exception {
        if (pMinCutoff <= 0) {
            throw new Exception("mincutoff should be >0");
        }
        this.minCutoff = pMinCutoff;
    }

    final void setDCutoff(double dcutoff) throws Exception {
        if (dcutoff <= 0) {
            throw new Exception("dcutoff should be >0");
        }
        this.dCutoff = dcutoff;
    }

    /**
     * FilterConfig.order is read only here, so a new order takes effect only after init.
     */
    protected final void init() throws Exception {
        this.xFilter = new ExponentialSmoother(computeAlpha(this.minCutoff));
        this.dxFilter = new FirFilter((float) this.dCutoff, FilterConfig.order);
        this.lastTime = unsetTime;
    }

    public final double filter(double x, double timestamp) throws Exception {
        // Skips the update on the first sample, on a timestamp of -1, and on a repeated timestamp,
        // which would divide by zero.
        if ((lastTime != unsetTime) && (timestamp != unsetTime) && (timestamp != lastTime)) {
            frequency = 1.0 / (timestamp - lastTime);
        }

        lastTime = timestamp;

        // The first sample has no previous raw value, so its derivative is 0.
        dx = xFilter.initialized ? (x - xFilter.rawValue) * frequency : 0;

        // smooth the derivative with the FIR filter
        final FirFilter firFilter = this.dxFilter;
        float value = (float) dx;
        // Warm-up: with order 6, calls 1 to 7 return the raw derivative while samples queue up,
        // the 7th sets ready, and from the 8th the weighted sum is used.
        if (firFilter.ready) {
            firFilter.input.add(value);
            float sum = 0;
            for (int i = 0; i < firFilter.length; i++) {
                sum += firFilter.input.get(i) * firFilter.coefficients[i];
            }
            firFilter.input.poll();
            firFilter.output.add(sum);
            value = firFilter.output.poll();
        } else {
            firFilter.input.add(value);
            if (firFilter.count == firFilter.length) {
                firFilter.ready = true;
            }
        }
        firFilter.count++;
        dxFiltered = value;

        // For example, minCutoff 1, beta 0.005 and |dx| 200 give a cutoff of 2.
        filtered = minCutoff + (beta * Math.abs(dxFiltered));
        alpha = computeAlpha(filtered);

        // exponential smoothing of the raw value
        xFilter.setAlpha(alpha);
        double result;
        if (xFilter.initialized) {
            result = ((xFilter.alpha * x) + (1.0 - xFilter.alpha) * xFilter.smoothedValue);
        } else {
            // The first sample is returned unchanged and seeds the smoothed value.
            xFilter.initialized = true;
            result = x;
        }
        xFilter.rawValue = x;
        xFilter.smoothedValue = result;
        return result;

    }
}
