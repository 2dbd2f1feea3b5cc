/*
 * Bounds for a price coefficient, from 0 to 100 inclusive.
 */
package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

public interface DecimalDefaults {
    BigDecimal PRICE_COEFFICIENT_MIN = BigDecimal.ZERO;
    BigDecimal PRICE_COEFFICIENT_MAX = new BigDecimal(100);
}
