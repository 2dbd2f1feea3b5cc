package com.talrerel.osmose.core.model.enums.fields;

import java.util.Locale;

/**
 * Maps the server's search-type strings to local values; only DISABLED turns search off.
 */
public enum FieldSearchType {
	DISABLED ("disabled", false),
	CONTAINS ("contains", true),
	MINMAX ("min_max", true);
	
	/**
	 * Value of this search type in data coming from the server. Used to
	 * serialize remotely-set field search type.
	 */
	private final String serverValue;
	
	/**
	 * True iff this field search type allows searching, false if we must not
	 * display search interface to the user.
	 */
	private final boolean isEnabled;
	
	/**
	 * Instanciates a field search type with given value and status.
	 * @param value Value used within strings provided by the server.
	 * @param isEnabled Whether or not this field can be search by the user.
	 */
	FieldSearchType (final String value, final boolean isEnabled) {
		// Keys are stored lowercased so that safeFromValue's lowercased input can match them
		// exactly.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
		this.isEnabled = isEnabled;
	}
	
	
	/**
	 * @return True iff users should be able to search on this field,
	 * false otherwise.
	 */
	public final boolean isEnabled() {
		return this.isEnabled;
	}
	
	/**
	 * Returns the field search type with given value, ignoring case and
	 * treating null as an empty value.
	 * @param value Server value.
	 * @return Search type corresponding to given value.
	 */
	public static FieldSearchType safeFromValue(final String value) {
		// Null becomes the empty string, which matches no constant, so null input still throws
		// IllegalArgumentException here.
		String cleanedValue = value == null ? "" : value;
		// Lowercasing makes the lookup case-insensitive, e.g. "MIN_MAX" resolves to MINMAX.
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return FieldSearchType.fromValue(cleanedValue);
	}
	
	/**
	 * Returns the field search type for given value.
	 * @param value Field searchtype value as stored within server string
	 * data.
	 * @return Field searchtype corresponding to given value in parameter.
	 */
	public static FieldSearchType fromValue(final String value) {
		for (FieldSearchType current : FieldSearchType.values()) {
			// Case-sensitive comparison; callers with mixed-case input should go through
			// safeFromValue.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized field search type : "
				+ value);
	}
	
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
