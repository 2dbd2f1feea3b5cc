/*
 * Maps the lowercase measurement-system values used by the server to enum constants, each carrying
 * three Strings keys for dimension unit, maximum-load title and weight unit. safeFromValue
 * lowercases its input and hands it to fromValue, which scans the constants for an exact match and
 * throws IllegalArgumentException otherwise.
 */
package com.talrerel.osmose.core.model.enums.catalog;

import com.talrerel.osmose.core.model.enums.application.Strings;

import java.util.Locale;

/** Measurement used on the brand. */
public enum MeasurementSystem {
  IMPERIAL("imperial", Strings.FURNITURE_DIMENSION_UNIT_INCH, Strings.FURNITURE_MAX_LOAD_TITLE_LB, Strings.FURNITURE_WEIGHT_UNIT_LB),
  METRIC("metric", Strings.FURNITURE_DIMENSION_UNIT_CM, Strings.FURNITURE_MAX_LOAD_TITLE_KG, Strings.FURNITURE_WEIGHT_UNIT_KG);

  private final String serverValue;
  private final Strings dimensionsString;

  private final Strings maxLoadString;

  private final Strings weightString;

  MeasurementSystem(String serverValue, Strings dimensionsString, Strings maxLoadString, Strings weightString) {
    // Lowercased once here so fromValue can compare with equals against input that safeFromValue
    // has already lowercased.
    this.serverValue = serverValue.toLowerCase(Locale.ENGLISH);
    this.dimensionsString = dimensionsString;
    this.maxLoadString = maxLoadString;
    this.weightString = weightString;
  }

  /** Returns the pick corresponding to {@code value}, treating {@code null} as an empty value. */
  public static MeasurementSystem safeFromValue(String value) {
    if (value == null) value = "";
    // "Metric" resolves to METRIC here, while null, turned into an empty string above, matches no
    // constant and still throws.
    return fromValue(value.toLowerCase(Locale.ENGLISH));
  }

  /** Returns the pick corresponding to {@code value}. */
  public static MeasurementSystem fromValue(String serverValue) {
    // Called directly this is case-sensitive, so fromValue("METRIC") throws.
    for (MeasurementSystem testedParts : MeasurementSystem.values()) {
      if (testedParts.serverValue.equals(serverValue)) {
        return testedParts;
      }
    }
    throw new IllegalArgumentException("Unrecognized measurement system : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }

  public final com.talrerel.osmose.core.model.enums.application.Strings dimensionString() {
    return dimensionsString;
  }

  public final Strings maxLoadString() {
    return maxLoadString;
  }

  public final Strings weightString() {
    return weightString;
  }
}
