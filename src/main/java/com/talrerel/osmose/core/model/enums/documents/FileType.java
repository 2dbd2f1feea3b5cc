/*
 * Holds the known file type strings as constants rather than an enum, and checks server values
 * against them. safeFromValue lowercases its input and passes it to fromValue, which returns that
 * same string if it is in VALUES and throws IllegalArgumentException otherwise.
 */
package com.talrerel.osmose.core.model.enums.documents;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

public final class FileType {

  public static final String ANCHOR = "anchor";
  public static final String CATALOG_BACKGROUND = "catalogbackground";
  public static final String MARKERSET_DAT = "datfile";
  public static final String MARKSET_XML = "xmlfile";
  public static final String MODEL = "model";
  public static final String PARAM = "param";
  public static final String PHOTO = "photo";
  public static final String PROJECT = "project";
  public static final String TEXTURE = "texture";
  public static final String TTF = "ttf";
  /**
   * A new constant must be added here as well, or fromValue rejects it.
   */
  private static final Set<String> VALUES =
          Sets.newHashSet(
                  ANCHOR,
                  CATALOG_BACKGROUND,
                  MARKERSET_DAT,
                  MARKSET_XML,
                  MODEL,
                  PARAM,
                  PHOTO,
                  PROJECT,
                  TEXTURE,
                  TTF);

  /**
   * Private, so the class only serves as a holder of constants and static checks.
   */
  private FileType() {}

  /** Returns the pick corresponding to {@code value}, treating {@code null} as an empty value. */
  public static String safeFromValue(String value) {
    if (value == null) value = "";
    // For example "PHOTO" becomes "photo" and is returned, while null becomes an empty string,
    // which is not in VALUES and throws.
    return fromValue(value.toLowerCase(Locale.ENGLISH));
  }

  /** Returns the pick corresponding to {@code value}. */
  public static String fromValue(String serverValue) {
    if (VALUES.contains(serverValue)) return serverValue;
    throw new IllegalArgumentException("Unrecognized file type : " + serverValue);
  }
}
