package com.talrerel.osmose.core.model.enums.assembly;

import java.util.Locale;

/** Assembly location type. */
public enum LocationType {
  FEMALE("female"),
  MALE("male");

  private final String serverValue;

  LocationType(String serverValue) {
    // Server values are stored lower-cased with a fixed locale, so lookups stay case-insensitive
    // whatever the device locale is.
    this.serverValue = serverValue.toLowerCase(Locale.ENGLISH);
  }

  /** Returns the pick corresponding to {@code value}, treating {@code null} as an empty value. */
  public static LocationType safeFromValue(String value) {
    if (value == null) value = "";
    // A null value becomes "", which matches no constant, so this still throws
    // IllegalArgumentException.
    return fromValue(value.toLowerCase(Locale.ENGLISH));
  }

  /** Returns the pick corresponding to {@code value}. */
  public static LocationType fromValue(String serverValue) {
    // This is an exact match, so callers must lower-case first, as safeFromValue does.
    for (LocationType testedParts : LocationType.values()) {
      if (testedParts.serverValue.equals(serverValue)) {
        return testedParts;
      }
    }
    throw new IllegalArgumentException("Unrecognized location type : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }
}
