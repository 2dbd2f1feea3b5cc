package com.talrerel.osmose.core.model.enums.shades;

import java.util.Locale;

/**
 * Unknown or null input falls back to DEACTIVATED instead of throwing.
 */
public enum ShadeRotationStyle {
    DEACTIVATED("shade_rotation_deactivated"),
    ACTIVATED("shade_rotation_activated"),
    ACTIVABLE("shade_rotation_activable"),;
    private final String serverValue;

    ShadeRotationStyle(final String value) {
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
    public static ShadeRotationStyle safeFromValue(final String value) {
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
    public static ShadeRotationStyle fromValue(final String value) {
        for (ShadeRotationStyle each : values()) {
            if (each.serverValue.equals(value)) {
                return each;
            }
        }
        throw new IllegalArgumentException("Unrecognized shade rotation style : " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
