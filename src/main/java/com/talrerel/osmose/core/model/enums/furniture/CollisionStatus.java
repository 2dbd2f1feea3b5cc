package com.talrerel.osmose.core.model.enums.furniture;

import java.util.Locale;

public enum CollisionStatus {
	NO_COLLISION ("no_collision"),
	BOX ("box_collision"),
	CONVEX ("convex_collision");
	
	/**
	 * Value of this collision status in data coming from the server. Used to
	 * serialize remotely-set collision status.
	 */
	private final String serverValue;
	
	/**
	 * Instanciates a collision status with given value.
	 * @param value Value used within strings provided by the server.
	 */
	CollisionStatus (String value) {
		// Stored lowercased so that lowercased lookup input matches exactly.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Returns the collision status with given value, ignoring case and
	 * treating null as an empty value.
	 * @param value Server value.
	 * @return Collision status corresponding to given value.
	 */
	public static CollisionStatus safeFromValue(final String value) {
		// Null becomes the empty string, which matches no status, so null input throws
		// IllegalArgumentException.
		String cleanedValue = value == null ? "" : value;
		// Lowercasing makes the lookup case-insensitive, e.g. "BOX_COLLISION" resolves to BOX.
		cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
		return CollisionStatus.fromValue(cleanedValue);
	}
	
	/**
	 * Returns the collision status for given value.
	 * @param value Collision status value as stored within server string
	 * data.
	 * @return Collision status corresponding to given value in parameter.
	 */
	public static CollisionStatus fromValue(final String value) {
		for (CollisionStatus current : CollisionStatus.values()) {
			// Exact comparison against stored keys; a constant's name differs from its key, e.g.
			// BOX uses "box_collision".
			if (current.serverValue.equals(value)) {
				return current;
			}
		}
		
		throw new IllegalArgumentException("Unrecognized collision status : "
				+ value);
	}
	
	/**
	 * @returns This object as used by server on textual data.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
}
