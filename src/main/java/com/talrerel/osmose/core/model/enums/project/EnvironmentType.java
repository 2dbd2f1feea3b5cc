package com.talrerel.osmose.core.model.enums.project;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.util.Locale;

@SuppressWarnings("unused")
public enum EnvironmentType {
    NONE("none", Optional.<Mode3d>absent()),
    ROOM_3D("room_3D", Optional.<Mode3d>absent()),
    SERVER_CAPTURE("server_capture", Optional.of(Mode3d.FREEZE_PRECOMPUTED)),
    USER_CAPTURE("user_capture", Optional.of(Mode3d.FREEZE)),
    WHITEPAGE_CAPTURE("white_page", Optional.of(Mode3d.FREEZE_WHITE_PAGE)),
    WHITEPAGE_DRAFT("white_page_draft", Optional.of(Mode3d.WHITEPAGE_EDITOR)),
    ;

    private final String serverValue;
    private final Optional<Mode3d> required3dMode;

    EnvironmentType(final String serverValue, final Optional<Mode3d> required3dMode) {
        this.serverValue = serverValue;
        this.required3dMode = required3dMode;
    }

    /**
     * @return <b>value as stored in database</b>
     */
    public final String dbValue() {
        return serverValue;
    }

    /**
     * @return optional 3D mode if this type requires a specific
     * {@link com.talrerel.osmose.core.model.enums.enums_3d.Mode3d} during
     * runtime, {@link Optional#absent()} otherwise
     */
    public final Optional<Mode3d> required3dMode() {
        return required3dMode;
    }

    /**
     * Use this in runtime to access the elements of this enum.
     *
     * @param value accepts null input value as well as differently cased values
     * @return existing enum item
     * @throws IllegalArgumentException if no matching item exists
     */
    public static EnvironmentType safeFromValue(final String value) {
        // Null becomes an empty string, which matches no constant, so null input ends in
        // IllegalArgumentException rather than a NullPointerException.
        final String cleanedValue = (value == null) ? "" : value;
        // Lowercasing with a fixed locale keeps the comparison stable on devices whose default
        // locale changes case rules.
        final String loweredValue = cleanedValue.toLowerCase(Locale.ENGLISH);
        for (EnvironmentType each : values()) {
            if (each.serverValue.toLowerCase(Locale.ENGLISH).equals(loweredValue)) {
                return each;
            }
        }
        return fromValue(cleanedValue);
    }

    /**
     * Internal usage, if you already have know precisely which value is
     * correct : <b>do not use this instead of {@link #safeFromValue(String)}
     * !</b>
     */
    public static EnvironmentType fromValue(final String value) {
        // Exact, case-sensitive match against the stored values; a null value matches nothing and
        // throws.
        for (EnvironmentType each : values()) {
            if (each.serverValue.equals(value)) {
                return each;
            }
        }
        throw new IllegalArgumentException("Unrecognized environment type : " + value);
    }
}
