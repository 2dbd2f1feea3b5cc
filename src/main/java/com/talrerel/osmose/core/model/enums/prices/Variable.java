package com.talrerel.osmose.core.model.enums.prices;

import java.util.Locale;

public enum Variable {
	IGNORE_PRICE ("ignore_price"),
	PERCENT_FURNITURE_PRICE ("percent_furniture_price");

	/**
	 * Value of this price variable in data coming from the server. Used to
	 * serialize remotely-set price variable.
	 */
	private final String serverValue;

	/**
	 * Instanciates a price variable with given value.
	 * @param value Value used within strings provided by the server.
	 */
	Variable (final String value) {
		// Stored lowercased so that safeFromValue's lowercased input can match exactly.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Returns the professional price variable type with given value,
	 * ignoring case and treating null as an empty value.
	 * @param value Server value.
	 * @return Variable type corresponding to given value.
	 */
	public static Variable safeFromValue(final String value) {
		// Null becomes the empty string, which matches no variable, so null input throws
		// IllegalArgumentException.
		String cleanedValue = value == null ? "" : value;
		// Lowercasing means "IGNORE_PRICE" resolves to IGNORE_PRICE.
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return Variable.fromValue(cleanedValue);
	}

	/**
	 * Returns the professional price type for given value.
	 * @param value Variable type value as stored within server string
	 * data.
	 * @return Variable type corresponding to given value in parameter.
	 */
	public static Variable fromValue(final String value) {
		for (Variable current : Variable.values()) {
			// Exact comparison; unknown values are not defaulted and must be handled by the caller
			// catching the exception.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}

		throw new IllegalArgumentException("Unrecognized variable : "
				+ value);
	}

	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
