package com.talrerel.osmose.core.model.enums.enums_3d;

import java.util.Locale;

/**
 * Contains every 3d mode.
 */
public enum Mode3d {
	/**
	 * The boolean columns are, in order, needsSpecificEnvironment, usesCamera, displayCapture,
	 * displayWhitepageDraft, displayRoomConfiguration; keep new constants in the same order.
	 */
	SERVER_DEFAULT("server_default", false, false, false, false, false),
	USE_COMPANY_VALUE("use_company_value", false, false, false, false, false),
	AR("ar", false, true, false, false, false),
	ERASER("eraser", true, false, false, false, false),
	EXPOSURE_FIX("exposure_fix", true, false, false, false, false),
	FREEZE("freeze", true, false, true, false, false),
	FREEZE_PRECOMPUTED("freeze_precomputed", true, false, true, false, false),
	FREEZE_WHITE_PAGE("freeze_whitepage", true, false, true, false, false),
	LINE_EDITOR("line_editor", true, false, false, false, false),
	MASK_EDITOR("mask_editor", true, false, false, false, false),
	VERTICALITY("verticality", true, false, true, false, false),
	/**
	 * VIEWER is also the fallback returned by safeFromValue for any unknown, empty or null value,
	 * so changing its flags changes how unrecognized server data behaves.
	 */
	VIEWER("viewer", false, false, false, false, true),
	WHITEPAGE_CAMERA("whitepage_camera", false, false, false, true, false),
	WHITEPAGE_EDITOR("whitepage_editor", true, false, false, true, false);
	
	/**
	 * Serialized value of the enum, used to parse server-provided JSON &
	 * serialize local object. Not intended to be used otherwise.
	 */
	private final String serverValue;
	
	/**
	 * True if this mode needs a specific environment, thus shouldn't be
	 * changed without checking the mode.
	 */
	private final boolean needsSpecificEnvironment;
	
	/**
	 * True if this mode needs device's camera to work properly.
	 */
	private final boolean usesCamera;
	
	
	/**
	 * True iff the camera used by this mode should capture useful pictures for
	 * the user. False must be chosen when no pictures are captured at all.
	 */
	private final boolean displayCapture;
	
	/**
	 * True if some whitepage drafts can be displayed during this mode.
	 */
	private final boolean displayWhitepageDraft;
	
	/**
	 * True if the room configuration can be displayed during this mode.
	 */
	private final boolean displayRoomConfiguration;
	
	/**
	 * Instantiates a new 3d mode with given server value.
	 * @param value Value that the server uses to define this mode. We put it
	 * in lower case to enhance robustness to server change.
	 * @param needsSpecificEnvironment True if this mode needs a specific
	 * environment in order to work properly.
	 * @param usesCamera @see Mode3d#usesCamera.
	 * @param displayCapture @see Mode3d#displayCapture
	 * @param displayWhitepageDraft @see Mode3d#displayWhitepageDraft
	 * @param displayRoomConfiguration @see Mode3d#displayRoomConfiguration
	 */
	Mode3d(final String value, final boolean needsSpecificEnvironment,
		   final boolean usesCamera, final boolean displayCapture,
		   final boolean displayWhitepageDraft, final boolean displayRoomConfiguration) {
		// Lowercasing with a fixed locale keeps keys stable on devices whose default locale
		// changes case rules; lookups compare against these lowercased keys.
		this.serverValue = value.toLowerCase(Locale.ENGLISH);
		this.needsSpecificEnvironment = needsSpecificEnvironment;
		this.usesCamera = usesCamera;
		this.displayCapture = displayCapture;
		this.displayWhitepageDraft = displayWhitepageDraft;
		this.displayRoomConfiguration = displayRoomConfiguration;
	}
	
	
	/**
	 * @return Mode's value as given by server's data. Not intended to be used
	 * otherwise.
	 */
	public final String serverValue() {
		return this.serverValue;
	}
	
	/**
	 * @return True if this mode needs a specific environment and thus couldn't
	 * be mixed with other screens.
	 */
	public final boolean needsSpecificEnvironment() {
		return this.needsSpecificEnvironment;
	}
	
	/**
	 * @return True if this mode needs device camera to work properly.
	 */
	public final boolean useCamera() {
		return this.usesCamera;
	}
	
	
	/**
	 * @return see {@link Mode3d#displayCapture}
	 */
	public final boolean displayCapture() {
		return this.displayCapture;
	}
	
	/**
	 * @return see {@link Mode3d#displayWhitepageDraft}
	 */
	public final boolean displayWhitepageDrafts() {
		return this.displayWhitepageDraft;
	}
	
	/**
	 * @return see {@link Mode3d#displayRoomConfiguration}
	 */
	public final boolean displayRoomConfiguration() {
		return this.displayRoomConfiguration;
	}
	
	/**
	 * Returns a 3D mode enumeration with given server value.
	 * @param serverValue Value used by server for this 3D mode.
	 * @return Associated 3D mode enumeration, or VIEWER if none matches.
	 */
	public static Mode3d safeFromValue(final String serverValue) {
		// Null becomes the empty string, which matches no mode and so ends in the VIEWER fallback
		// rather than a NullPointerException.
		String cleanedServerValue = serverValue == null ? "" : serverValue;
		// fromValue compares exactly, so the input must be lowercased here to match the stored
		// keys, e.g. "AR" becomes "ar" and resolves to AR.
		cleanedServerValue = cleanedServerValue.toLowerCase(Locale.ENGLISH);
		
		try {
			// Unlike the other enums' safeFromValue, this one never throws for an unknown value.
			return Mode3d.fromValue(cleanedServerValue);
		} catch (IllegalArgumentException illegalArgument) {
			return Mode3d.VIEWER;
		}
	}
	
	/**
	 * Returns a 3D mode enumeration with given server value.
	 * @param serverValue Value used by server for this 3D mode.
	 * @return Associated 3D mode enumeration.
	 * @throws IllegalArgumentException if serverValue doesn't match any 3D
	 * mode's value.
	 */
	public static Mode3d fromValue(final String serverValue) {
		// Iterate over all 3D modes to find the one that has desired value
		for (Mode3d currentMode3d : Mode3d.values()) {
			// Exact, case-sensitive comparison; a null argument simply matches nothing and leads
			// to the exception below.
			if(currentMode3d.serverValue.equals(serverValue)) {
				return currentMode3d;
			}
		}

		// If we can't find any mode that can be asked by this serverValue, let us
		// say it to developers.
		throw new IllegalArgumentException("Unrecognized 3D mode : "
				+ serverValue);
	}
}
