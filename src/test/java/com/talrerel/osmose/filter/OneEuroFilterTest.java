/*
 * Checks OneEuroFilter on synthetic signals. A seeded noisy constant must come out far less
 * jittery and stay near its level. A steady ramp must be followed more closely when the second
 * constructor argument is larger. The test also checks that TrackingFilters' setBeta reaches only
 * its group, and that a cut-off of 0 is refused.
 */
package com.talrerel.osmose.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class OneEuroFilterTest {

    /** Sum of squared steps: how much a signal jitters from sample to sample. */
    private static double jitter(double[] s) {
        double sum = 0;
        for (int i = 1; i < s.length; i++) {
            sum += (s[i] - s[i - 1]) * (s[i] - s[i - 1]);
        }
        return sum;
    }

    @Test
    public void smoothsAJitteringPosition() throws Exception {
        // Random is seeded with 1, so the noise is the same on every run; samples are 1/40 s
        // apart.
        OneEuroFilter filter = new OneEuroFilter(1, 0.005, 7);
        Random random = new Random(1);
        double[] raw = new double[200], out = new double[200];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = 100 + random.nextGaussian() * 2;
            out[i] = filter.filter(raw[i], i / 40.0);
        }
        // The output's jitter must fall below a tenth of the input's, and the last sample must lie
        // within 1.5 of 100.
        assertTrue(jitter(out) < jitter(raw) / 10);
        assertEquals(100, out[199], 1.5);
    }

    @Test
    public void followsAFastMoveWithLittleLag() throws Exception {
        // Same cut-off; only the speed coefficient differs, so the smoothed derivative (FIR) must
        // raise the cut-off while the value moves.
        OneEuroFilter adaptive = new OneEuroFilter(1, 0.05, 1);
        OneEuroFilter fixed = new OneEuroFilter(1, 0.0001, 1);
        // The ramp climbs 10 per sample and reaches 390 at i = 39; the adaptive filter's lag must
        // be under a third of the fixed one's.
        double a = 0, f = 0;
        for (int i = 0; i < 40; i++) {
            a = adaptive.filter(i * 10, i / 40.0);
            f = fixed.filter(i * 10, i / 40.0);
        }
        assertTrue(390 - a < (390 - f) / 3);
    }

    @Test
    public void bankKeepsSettingsPerGroup() {
        TrackingFilters bank = new TrackingFilters();
        bank.initFilters();
        // The "rotation" group also reaches the scale filters, while translation keeps its 0.005.
        bank.setBeta("rotation", 0.5);
        assertEquals(0.5, bank.rotationXFilter.beta, 0);
        assertEquals(0.5, bank.scaleZFilter.beta, 0);
        assertEquals(0.005, bank.translationXFilter.beta, 0);
    }

    @Test(expected = Exception.class)
    public void rejectsANonPositiveCutoff() throws Exception {
        new OneEuroFilter(0, 0.01, 1);
    }
}
