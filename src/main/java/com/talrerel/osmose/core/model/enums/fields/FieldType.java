package com.talrerel.osmose.core.model.enums.fields;

import java.util.Locale;

public enum FieldType {
	NUMERIC ("numeric"),
	TEXT ("text");
	
	/**
	 * Value of this field type in data coming from the server. Used to
	 * serialize remotely-set field type.
	 */
	private final String serverValue;
	
	/**
	 * Instanciates a field with given value.
	 * @param value Value used within strings provided by the server.
	 */
	FieldType (final String value) {
		// Keys are stored lowercased so that lowercased input from safeFromValue matches them
		// exactly.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Returns the field type with given value, ignoring case and treating
	 * null as an empty value.
	 * @param value Server value.
	 * @return Field type corresponding to given value.
	 */
	public static FieldType safeFromValue(final String value) {
		// Null becomes the empty string, which matches no type, so null input ends in
		// IllegalArgumentException rather than NullPointerException.
		String cleanedValue = value == null ? "" : value;
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return FieldType.fromValue(cleanedValue);
	}
	
	/**
	 * Returns the field type for given value.
	 * @param value Field type value as stored within server string
	 * data.
	 * @return Field type corresponding to given value in parameter.
	 */
	public static FieldType fromValue(final String value) {
		for (FieldType current : FieldType.values()) {
			// Exact, case-sensitive match, so "Numeric" fails here but succeeds through
			// safeFromValue.
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized field type : "
				+ value);
	}
	
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
