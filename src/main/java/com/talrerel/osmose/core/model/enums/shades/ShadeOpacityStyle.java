package com.talrerel.osmose.core.model.enums.shades;

import java.util.Locale;

/**
 * Unlike EnvironmentType, unknown or null input here falls back to DEACTIVATED instead of
 * throwing.
 */
public enum ShadeOpacityStyle {
    DEACTIVATED("blackout_support_deactivated"),
    ACTIVATED("blackout_support_activated"),
    ACTIVABLE("blackout_support_activable"),;
    private final String serverValue;

    ShadeOpacityStyle(final String value) {
        // Stored values are lowercased so that safeFromValue, which lowercases its input, can
        // match them exactly.
        serverValue = value.toLowerCase(Locale.ENGLISH);
    }

    /**
     * For runtime element provision. <b>As expected, you will not get access
     * to null values.</b> For example calling this with an empty string returns
     * {@link #DEACTIVATED}.
     *
     * @param value accepts null input value as well as differently cased values
     * @return existing enum item
     */
    public static ShadeOpacityStyle safeFromValue(final String value) {
        final String cleanedValue = (value == null) ? "" : value;
        try {
            return fromValue(cleanedValue.toLowerCase(Locale.ENGLISH));
        } catch (IllegalArgumentException exception) {
            return DEACTIVATED;
        }
    }

    /**
     * Internal usage
     *
     * @throws IllegalArgumentException if no matching item exists
     */
    public static ShadeOpacityStyle fromValue(final String value) {
        for (ShadeOpacityStyle each : values()) {
            if (each.serverValue.equals(value)) {
                return each;
            }
        }
        throw new IllegalArgumentException("Unrecognized shade opacity style : " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
