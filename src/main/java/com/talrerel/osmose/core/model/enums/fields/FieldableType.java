package com.talrerel.osmose.core.model.enums.fields;

import java.util.Locale;

/**
 * FURNITURE is the only value, so any other server string is rejected.
 */
public enum FieldableType {
	FURNITURE ("furniture");
	
	/**
	 * Value of this fieldable type in data coming from the server. Used to
	 * serialize remotely-set fieldable type.
	 */
	private final String serverValue;
	
	/**
	 * Instantiates a fieldable type with given value.
	 * @param value Value used within strings provided by the server.
	 */
	FieldableType(final String value) {
		// Stored lowercased so that safeFromValue's lowercased input can match it exactly.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Returns the fieldable type with given value, ignoring case and
	 * treating null as an empty value.
	 * @param value Server value.
	 * @return Fieldable type corresponding to given value.
	 */
	public static FieldableType safeFromValue(final String value) {
		// Null becomes the empty string, which matches nothing, so both null and unknown values
		// throw IllegalArgumentException.
		String cleanedValue = value == null ? "" : value;
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return FieldableType.fromValue(cleanedValue);
	}
	
	/**
	 * Returns the fieldable type for given value.
	 * @param value Fieldable type value as stored within server string
	 * data.
	 * @return Fieldable type corresponding to given value in parameter.
	 */
	public static FieldableType fromValue(final String value) {
		for (FieldableType current : FieldableType.values()) {
			// Case-sensitive; "Furniture" resolves only through safeFromValue.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized fieldable type : "
				+ value);
	}
	
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
