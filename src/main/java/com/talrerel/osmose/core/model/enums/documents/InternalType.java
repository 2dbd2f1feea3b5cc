package com.talrerel.osmose.core.model.enums.documents;

/**
 * Defines an internal type for the file.
 */
public enum InternalType {
  TALREREL("talrerel"),
  HOME_BY_ME("hbm");

  private final String value;

  InternalType(String value) {
    // Unlike the other enums here, this uses toLowerCase() with no locale argument.
    this.value = value.toLowerCase();
  }

  /** Returns the pick corresponding to {@code value}, treating {@code null} as an empty value. */
  public static InternalType safeFromValue(String value) {
    // A null value becomes "", which matches no constant, so this still throws
    // IllegalArgumentException.
    if (value == null) value = "";
    return fromValue(value.toLowerCase());
  }

  /** Returns the pick corresponding to {@code value}. */
  public static InternalType fromValue(String value) {
    // This is an exact match against the stored lower-case value, so the input must already be
    // lower-case.
    for (InternalType testedParts : InternalType.values()) {
      if (testedParts.value.equals(value)) {
        return testedParts;
      }
    }
    throw new IllegalArgumentException("Unrecognized file type : " + value);
  }

  public final String value() {
    return value;
  }
}
