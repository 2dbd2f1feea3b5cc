package com.talrerel.osmose.core.model.enums.prices;

import java.util.Locale;

public enum Application {
	ACCESSORIES ("accessories"),
	ALL_BUT_ONE_BY_TARGET ("all_but_one_by_target"),
	ONCE_BY_CONFIGURATION ("once_by_configuration");
	
	/**
	 * Value of this application type in data coming from the server. Used to
	 * serialize remotely-set application type.
	 */
	private final String serverValue;
	
	
	Application (final String value) {
		// Stored lowercased so that safeFromValue's lowercased input can match exactly.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Returns the professional price application type with given value,
	 * ignoring case and treating null as an empty value.
	 * @param value Server value.
	 * @return Application type corresponding to given value.
	 */
	public static Application safeFromValue(final String value) {
		// Null becomes the empty string, which matches no application, so null input throws
		// IllegalArgumentException.
		String cleanedValue = value == null ? "" : value;
		// Lowercasing means "ACCESSORIES" still resolves to ACCESSORIES.
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return Application.fromValue(cleanedValue);
	}
	
	/**
	 * Returns the professional price type for given value.
	 * @param value Application type value as stored within server string
	 * data.
	 * @return Application type corresponding to given value in parameter.
	 */
	public static Application fromValue(final String value) {
		for (Application current : Application.values()) {
			// Exact, case-sensitive comparison against the stored keys.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized application : "
				+ value);
	}
	
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
