/*
 * Lists the fileable type strings the server may send, as constants checked through a private set.
 * safeFromValue maps null to an empty string and lowercases the value before fromValue looks it up
 * in VALUES; a hit returns the lowercased string itself, a miss throws IllegalArgumentException.
 * Callers get back a plain String rather than an enum constant, so they compare it against these
 * constants.
 */
package com.talrerel.osmose.core.model.enums.documents;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

/** Known fileable types. */
public final class FileableType {
  public static final String FILEABLE_TYPE_PERSONALIZATION = "apppersonalization";
  public static final String FILEABLE_TYPE_ACCESSORY = "accessory";
  /**
   * Contains "::"; lookup is exact after lowercasing, so "Accessorization::Theme" matches but
   * "accessorization:theme" does not.
   */
  public static final String FILEABLE_TYPE_ASSEMBLY_THEME = "accessorization::theme";
  public static final String FILEABLE_TYPE_CATALOG = "catalog";
  public static final String FILEABLE_TYPE_CATEGORY = "category";
  public static final String FILEABLE_TYPE_COLLECTION = "collection";
  public static final String FILEABLE_TYPE_FURNITURE = "furniture";
  public static final String FILEABLE_TYPE_HOMEPAGE = "homepage";
  public static final String FILEABLE_TYPE_HOMEPAGE_SHORTCUTS = "shortcut";
  public static final String FILEABLE_TYPE_MARKERSET = "markerset";
  public static final String FILEABLE_TYPE_POINT_OF_INFORMATION = "pointofinformation";
  public static final String FILEABLE_TYPE_PREDEFINED_PROJECT = "predefinedproject";
  public static final String FILEABLE_TYPE_SERVER_CAPTURE = "capture";
  public static final String FILEABLE_TYPE_SHADE = "shade";
  public static final String FILEABLE_TYPE_SHADE_CATEGORY = "shadecategory";
  public static final String FILEABLE_TYPE_STRUCTURE = "structure";
  public static final String FILEABLE_TYPE_THEME = "theme";
  public static final String FILEABLE_TYPE_TREND = "trend";

  /** Enum values. */
  private static final Set<String> VALUES =
          Sets.newHashSet(
                  FILEABLE_TYPE_PERSONALIZATION,
                  FILEABLE_TYPE_ACCESSORY,
                  FILEABLE_TYPE_ASSEMBLY_THEME,
                  FILEABLE_TYPE_CATALOG,
                  FILEABLE_TYPE_CATEGORY,
                  FILEABLE_TYPE_COLLECTION,
                  FILEABLE_TYPE_FURNITURE,
                  FILEABLE_TYPE_HOMEPAGE,
                  FILEABLE_TYPE_HOMEPAGE_SHORTCUTS,
                  FILEABLE_TYPE_MARKERSET,
                  FILEABLE_TYPE_POINT_OF_INFORMATION,
                  FILEABLE_TYPE_PREDEFINED_PROJECT,
                  FILEABLE_TYPE_SERVER_CAPTURE,
                  FILEABLE_TYPE_SHADE,
                  FILEABLE_TYPE_SHADE_CATEGORY,
                  FILEABLE_TYPE_STRUCTURE,
                  FILEABLE_TYPE_THEME,
                  FILEABLE_TYPE_TREND);

  /**
   * No instances; everything is static.
   */
  private FileableType() {}

  /** Returns the element corresponding to {@code value}, treating {@code null} as an empty value. */
  public static String safeFromValue(String value) {
    if (value == null) value = "";
    // Lowercasing here is what makes the check case-insensitive; fromValue alone is
    // case-sensitive, so fromValue("Furniture") throws.
    return fromValue(value.toLowerCase(Locale.ENGLISH));
  }

  /** Returns the element corresponding to {@code value}. */
  public static String fromValue(String serverValue) {
    if (VALUES.contains(serverValue)) return serverValue;
    // The message includes the rejected value, which is the empty string when safeFromValue was
    // given null.
    throw new IllegalArgumentException("Unrecognized fileable type : " + serverValue);
  }
}
