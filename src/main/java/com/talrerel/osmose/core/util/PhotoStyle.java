/*
 * Lists photo display styles with the lowercase strings they are exchanged as, parses those
 * strings strictly or with a fallback, and resolves an optional override against a default style.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;

import java.util.Locale;

public enum PhotoStyle {
  PARENT_POLICY("parent_policy"),
  FIT_CENTER("fit_center"),
  CENTER_CROP("center_crop");

  private final String serverValue;

  PhotoStyle(String serverValue) {
    // Locale.ENGLISH keeps the lowercasing the same whatever the device locale, so stored values
    // always compare equal to parsed input.
    this.serverValue = serverValue.toLowerCase(Locale.ENGLISH);
  }

  /**
   * Lenient parse: input is lowercased first, so "FIT_CENTER" yields FIT_CENTER, while null or
   * unknown text yields CENTER_CROP.
   */
  public static PhotoStyle safeFromValue(String value) {
    String safeValue = (value == null) ? "" : value;
    try {
      return fromValue(safeValue.toLowerCase(Locale.ENGLISH));
    } catch (IllegalArgumentException e) {
      return CENTER_CROP;
    }
  }

  /**
   * Strict parse: an exact match on the stored lowercase value, else IllegalArgumentException.
   */
  public static PhotoStyle fromValue(String value) {
    for (PhotoStyle style : PhotoStyle.values()) {
      if (style.serverValue.equals(value)) {
        return style;
      }
    }
    throw new IllegalArgumentException("Unrecognized photo style : " + value);
  }

  public final String serverValue() {
    return serverValue;
  }

  /**
   * returns the override style if any and not PARENT_POLICY, else the default style.
   */
  public static PhotoStyle from(PhotoStyle defaultStyle, Optional<PhotoStyle> override) {
    if (override.isPresent() && !override.get().equals(PARENT_POLICY)) {
      return override.get();
    } else {
      return defaultStyle;
    }
  }
}
