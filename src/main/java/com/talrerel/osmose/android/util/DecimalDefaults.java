package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

/**
 * Shared zero and hundred constants.
 */
public interface DecimalDefaults {
    BigDecimal ZERO_VALUE = BigDecimal.ZERO;
    BigDecimal ONE_HUNDRED_VALUE = new BigDecimal(100);
}
