package com.talrerel.osmose.core.model.enums.furniture;

import java.util.Locale;

/**
 * This enum defines the different parametric data available for a furniture.
 */
public enum ParametricType {
	 /**
	  * Keys are lowercased at construction so that lookups through safeFromValue are
	  * case-insensitive.
	  */
	 OPTIMUM_CLASSIC ("optimum_classic"),
	 OPTIMUM_OPTISSIME ("optimum_optissime");
	 
	/** @see ParametricType#serverValue() */
	private final String serverValue;
	
	/**
	 * Instantiates a parametric type with given value.
	 * @param value Value used within strings provided by the server.
	 */
	ParametricType(String value) {
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}
	/**
	 * Returns the parametric type with given value, ignoring case and
	 * treating null as an empty value.
	 * @param value Server value.
	 * @return Parametric type corresponding to given value.
	 */
	public static ParametricType safeFromValue(final String value) {
		// Null becomes the empty string, which matches no type, so null input throws
		// IllegalArgumentException instead of NullPointerException.
		String cleanedValue = value == null ? "" : value;
		// Lowercasing means "OPTIMUM_CLASSIC" and "optimum_classic" both resolve to
		// OPTIMUM_CLASSIC.
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return ParametricType.fromValue(cleanedValue);
	}
	/**
	 * Returns the parametric type for given value.
	 * @param value Parametric type value as stored within server string
	 * data.
	 * @return Parametric type corresponding to given value in parameter.
	 */
	public static ParametricType fromValue(final String value) {
		for (ParametricType current : ParametricType.values()) {
			// Case-sensitive; callers passing raw server text should use safeFromValue.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized parametric type : "
				+ value);
	}
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
