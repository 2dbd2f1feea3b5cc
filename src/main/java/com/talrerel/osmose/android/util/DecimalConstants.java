/*
 * Declares lower and upper bounds for three parameters, each defined once for rotation and once
 * for translation. The two groups differ only in the lower bound of the min cutoff.
 */
package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

// Two groups of decimal values sharing the same layout.
public interface DecimalConstants {
    /**
     * new BigDecimal(double) keeps the full binary expansion of 0.01D, so this bound is that exact
     * double value rather than a two-digit decimal.
     */
    BigDecimal ROTATION_MIN_CUTOFF_MIN = new BigDecimal(0.01D);
    BigDecimal ROTATION_MIN_CUTOFF_MAX = new BigDecimal(100);
    BigDecimal ROTATION_BETA_MIN = java.math.BigDecimal.ZERO;
    BigDecimal ROTATION_BETA_MAX = new BigDecimal(500);
    BigDecimal ROTATION_DCUTOFF_MIN = new BigDecimal(0.001D);
    BigDecimal ROTATION_DCUTOFF_MAX = java.math.BigDecimal.TEN;
    BigDecimal TRANSLATION_MIN_CUTOFF_MIN = new BigDecimal(0.001D);
    BigDecimal TRANSLATION_MIN_CUTOFF_MAX = new BigDecimal(100);
    BigDecimal TRANSLATION_BETA_MIN = java.math.BigDecimal.ZERO;
    BigDecimal TRANSLATION_BETA_MAX = new BigDecimal(500);
    BigDecimal TRANSLATION_DCUTOFF_MIN = new BigDecimal(0.001D);
    BigDecimal TRANSLATION_DCUTOFF_MAX = java.math.BigDecimal.TEN;
}
