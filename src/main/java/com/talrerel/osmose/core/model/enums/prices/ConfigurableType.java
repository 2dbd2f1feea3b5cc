package com.talrerel.osmose.core.model.enums.prices;

import java.util.Locale;

public enum ConfigurableType {
	SHADE ("shade");
	
	/** Value of this configurable type in data coming from the server. */
	private final String serverValue;
	
	/**
	 * Stored lowercased so that lookups through safeFromValue ignore case.
	 */
	ConfigurableType(final String value) {
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Returns the configurable type with given value, ignoring case and treating null as an empty value.
	 * @param value Server value.
	 * @return Configurable type corresponding to given value.
	 */
	public static ConfigurableType safeFromValue(final String value) {
		// Null becomes the empty string; since SHADE is the only value, null and every other
		// string throw IllegalArgumentException.
		String cleanedValue = value == null ? "" : value;
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return ConfigurableType.fromValue(cleanedValue);
	}
	
	/**
	 * Returns the configurable type for given value.
	 * @param value Configurable type value as stored within server string data.
	 * @return Configurable type corresponding to given value in parameter.
	 */
	public static ConfigurableType fromValue(final String value) {
		for (ConfigurableType current : ConfigurableType.values()) {
			// Case-sensitive; "Shade" resolves only through safeFromValue.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized configurable type : " + value);
	}
	
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
