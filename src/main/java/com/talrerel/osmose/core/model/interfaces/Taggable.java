package com.talrerel.osmose.core.model.interfaces;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

public interface Taggable<T extends Tag> extends Serializable {

    long taggableId();

    TaggableType taggableType();

    Collection<T> tags();

    /**
     * Taggable categories with their lowercase database values.
     */
    enum TaggableType {
        SHADES("shade"), PROJECT("project");

        public final String dbValue;

        TaggableType(final String dbValue) {
            this.dbValue = dbValue;
        }

        /**
         * For runtime element provision. <b>As expected, you will not get
         * access to null values.</b>
         *
         * @param value accepts null input value as well as differently cased values
         * @return existing enum item
         * @throws IllegalArgumentException if no matching item exists
         */
        public static TaggableType safeFromValue(final String value) {
            // Null becomes an empty string, which matches nothing, so null input throws
            // IllegalArgumentException.
            final String cleanedValue = (value == null) ? "" : value;
            return fromValue(cleanedValue.toLowerCase(Locale.ENGLISH));
        }

        /**
         * Internal usage
         *
         * @throws IllegalArgumentException if no matching item exists
         */
        public static TaggableType fromValue(final String value) {
            for (TaggableType each : values()) {
                if (each.dbValue.equals(value)) {
                    return each;
                }
            }
            throw new IllegalArgumentException("Unrecognized taggable type : " + value);
        }
    }
}
