package com.talrerel.osmose.core.model.enums.category;

import java.util.Locale;

/**
 * This enum represents the different parametric entry points.
 *
 * <p>To each entry point is associated a boolean representing whether or not the category needs parametric data to be
 * triggered.
 */
public enum ParametricEntryPoint {
  /**
   * NONE is also the fallback for unknown values in safeFromValue, and it is the only entry point
   * that needs no parametric data.
   */
  NONE("parametric_none", false),
  OPTIMUM_V1("parametric_optimum_v1", true),
  OPTIMUM_OPTISSIME("parametric_optimum_optissime", true);

  private final String serverValue;
  private final boolean needsParametricData;

  ParametricEntryPoint(String serverValue, boolean needsParametricData) {
    this.serverValue = serverValue.toLowerCase(Locale.ENGLISH);
    this.needsParametricData = needsParametricData;
  }

  /** Returns the pick corresponding to {@code value} without any failure. */
  public static ParametricEntryPoint safeFromValue(String value) {
    // Unlike the other safeFromValue methods, this one never throws. A null, empty or unknown
    // value yields NONE.
    if (value == null) value = "";
    value = value.toLowerCase(Locale.ENGLISH);
    // fromValue signals a miss only by throwing IllegalArgumentException, which is caught here and
    // turned into NONE.
    try {
      return fromValue(value);
    } catch (IllegalArgumentException e) {
      return NONE;
    }
  }

  /** Returns the pick corresponding to {@code value}. */
  public static ParametricEntryPoint fromValue(String serverValue) {
    // This is an exact match, so callers must lower-case first. This method throws for unknown
    // values.
    for (ParametricEntryPoint testedParts : ParametricEntryPoint.values()) {
      if (testedParts.serverValue.equals(serverValue)) {
        return testedParts;
      }
    }
    throw new IllegalArgumentException("Unrecognized measurement system : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }

  /**
   * Returns whether the current category needs parametric data to be triggered or not.
   *
   * @return {@code true} if category needs parametric data, {@code false} otherwise.
   */
  public final boolean needsParametricData() {
    return needsParametricData;
  }
}
