/*
 * Names the furniture description tabs and, in a nested enum, turns tab names from server data
 * into constants, ignoring case.
 */
package com.talrerel.osmose.core.model.enums.furniture;

import java.util.Locale;

public enum FurnitureDescTabs {
	DIVIDER, DETAILS, DETAILS_MORE, FULL_DESC, COMMENTS, ALBUM;
	
	public enum ServerTabs {
		ALBUM("album"),
		DETAILS("details"),
		MORE_DETAILS("more_details"),
		PRESENTATION("presentation"),
		REVIEWS("reviews");
		
		
		private final String serverValue;

		ServerTabs(final String value) {
			this.serverValue = value.toLowerCase(Locale.ENGLISH);
		}

		/**
		 * Unknown or null values still throw IllegalArgumentException from fromValue; there is no
		 * default tab.
		 */
		public static ServerTabs safeFromValue(final String value) {
			String cleanedValue = value == null ? "" : value;
			cleanedValue = cleanedValue.toLowerCase(Locale.ENGLISH);
			return ServerTabs.fromValue(cleanedValue);
		}

		/**
		 * Matches with equalsIgnoreCase, so "Details" gives DETAILS; null is read as empty, which
		 * matches nothing and throws IllegalArgumentException.
		 */
		public static ServerTabs fromValue(final String value) {
			final String safeValue = value == null ? "" : value;
			for (ServerTabs current : ServerTabs.values()) {
				if (current.serverValue.equalsIgnoreCase(safeValue)) {
					return current;
				}
			}

			throw new IllegalArgumentException("Unrecognized furniture description tab : "
					+ safeValue);
		}

		public final String serverValue() {
			return this.serverValue;
		}

	}

}
