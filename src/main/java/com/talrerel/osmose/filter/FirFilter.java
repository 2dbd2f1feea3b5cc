/*
 * Builds the coefficient table for an FIR window of the given length and creates its input and
 * output queues; OneEuroFilter later runs the convolution using these fields.
 */
package com.talrerel.osmose.filter;

import com.badlogic.gdx.math.MathUtils;

/**
 * FIR window calculation util
 */
public final class FirFilter extends dsp.filter.BaseFilter {
    boolean ready;
    int count;
    int length;
    float[] coefficients;
    int delay;

    /**
     * A cutoff of 0 selects a plain normalized Hamming window.
     */
    public FirFilter(float cutoff, int windowLength) {
        super(cutoff, windowLength);
        ready = false;
        count = 0;
        length = windowLength;
        float middle = (float) length - 1;
        delay = 0;
        input = new dsp.filter.SampleQueue(float.class, length);
        output = new dsp.filter.SampleQueue(float.class);


        coefficients = new float[length];
        float total = 0;
        if (cutoff == 0) {
            for (int i = 0; i < length; i++) {
                // Hamming weights, divided by their total afterwards so the coefficients sum to 1
                // and a constant input passes through at unit gain.
                coefficients[i] = (float) (0.54 - 0.46 * Math.cos(i / middle * MathUtils.PI2));
                total += coefficients[i];
            }
            for (int i = 0; i < length; i++)
                coefficients[i] = coefficients[i] / total;
        } else {
            // Windowed sinc centered at middle / 2; with length 6 the center is 2.5, so v is never
            // 0. These coefficients are not normalized.
            float a = MathUtils.PI2 * cutoff / 40;
            for (int i = 0; i < length; i++) {
                float v = i - middle / 2;
                // v is 0 only for an odd length, and this branch uses the sinc limit there to
                // avoid dividing by zero.
                if (v == 0) {
                    coefficients[i] = a / MathUtils.PI;
                } else {
                    coefficients[i] = (float) ((Math.sin(a * v) / MathUtils.PI / v) * (0.54 - 0.46 * Math.cos(i / middle * MathUtils.PI2)));
                }
            }
        }

    }
}
