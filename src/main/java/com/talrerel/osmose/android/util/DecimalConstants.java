package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

// Two groups of decimal values sharing the same layout.
public interface DecimalConstants {
    BigDecimal FIRST_SMALL = new BigDecimal(0.01D);
    BigDecimal FIRST_HUNDRED = new BigDecimal(100);
    BigDecimal FIRST_ZERO = java.math.BigDecimal.ZERO;
    BigDecimal FIRST_FIVE_HUNDRED = new BigDecimal(500);
    BigDecimal FIRST_FINE = new BigDecimal(0.001D);
    BigDecimal FIRST_TEN = java.math.BigDecimal.TEN;
    BigDecimal SECOND_SMALL = new BigDecimal(0.001D);
    BigDecimal SECOND_HUNDRED = new BigDecimal(100);
    BigDecimal SECOND_ZERO = java.math.BigDecimal.ZERO;
    BigDecimal SECOND_FIVE_HUNDRED = new BigDecimal(500);
    BigDecimal SECOND_FINE = new BigDecimal(0.001D);
    BigDecimal SECOND_TEN = java.math.BigDecimal.TEN;
}
