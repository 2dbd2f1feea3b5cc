package com.talrerel.osmose.core.model.enums;

import java.util.Locale;

/**
 * Describe supported value and implemented sorting algorithms.
 */
public enum SortingOrder {
  /**
   * Special value, when nothing else is specified and especially for categories
   */
  DEFAULT("default"),
  /**
   * Sort elements by ascending position instead of family
   */
  POSITION("position"),
  /**
   * Sort ascending by category, if same category then order depends on update time
   */
  FAMILY_ASC("family_asc"),
  /**
   * Sort descending by category, if same category then order depends on update time
   */
  FAMILY_DSC("family_desc"),
  /**
   * Sort ascending by element's name
   */
  NAME_ASC("name_asc"),
  /**
   * Sort descending by element's name
   */
  NAME_DSC("name_desc"),
  /**
   * Sort ascending by element's price
   */
  PRICE_ASC("price_asc"),
  /**
   * Sort descending by element's price
   */
  PRICE_DSC("price_desc");

  private final String serverValue;

  SortingOrder(String serverValue) {
    this.serverValue = serverValue;
  }

  /**
   * Returns the sort order matching the given string or {@link #NAME_DSC} if no value match.
   *
   * @param value The value to get as a sort order.
   * @return the sort order matching the given string or {@link #NAME_DSC} if no value match.
   */
  public static SortingOrder safeFromValue(String value) {
    // Null is mapped to an empty string so toLowerCase cannot throw; the empty string matches no
    // server value and so falls back to NAME_DSC.
    String safeValue = value == null ? "" : value;
    try {
      // Lowercasing with a fixed English locale keeps the match stable on devices whose default
      // locale changes letter case rules, so "NAME_ASC" still resolves to NAME_ASC.
      return fromValue(safeValue.toLowerCase(Locale.ENGLISH));
    } catch (IllegalArgumentException e) {
      // Any unknown or empty input ends here, so this method never throws and never returns null.
      return NAME_DSC;
    }
  }

  /**
   * Returns the sort order matching the given string.
   *
   * @param value The value to get as a sort order.
   * @return the sort order matching the given string.
   * @throws IllegalArgumentException if no value match.
   */
  public static SortingOrder fromValue(String value) {
    // Linear scan over every constant; matching is exact and case sensitive, unlike safeFromValue.
    for (SortingOrder element : values()) {
      if (element.serverValue.equals(value)) {
        return element;
      }
    }
    // Callers that need a fallback must use safeFromValue instead.
    throw new IllegalArgumentException("Unrecognized sorting order : " + value);
  }

  public final String serverValue() {
    return serverValue;
  }
}
