/*
 * String helpers for decimals with units, optional joins, truncation, similarity scoring,
 * file-name cleaning and accent stripping. All methods are static and independent except
 * removeAccents, which fills a shared lookup map on its first non-empty call. The two
 * optional-joining methods share a private appender that adds a space only when the second part is
 * present, so absent parts never leave stray separators.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public final class TextUtils {

  /**
   * Filled lazily on the first non-empty call; two threads making that first call together can
   * fill it concurrently.
   */
  private static final Map<Character, Character> accentMap = Maps.newHashMap();

  /**
   * Returns a {@code Decimal} and its {@code String} suffix as a {@code String}, rounded half-up to
   * the given scale, without trailing zeros and with the suffix if present
   *
   * @param number number
   * @param suffix optional suffix to append, if present (like a unit)
   * @param zeros number of decimal places to round to
   * @return number (and suffix) as a {@code String}
   */
  public static String formatDecimalWithSuffix(Optional<BigDecimal> number, Optional<String> suffix, int zeros) {
    // An absent number formats as "0". Example: 2.50 with zeros 2 gives "2.5"; 1200 with zeros 0
    // gives "1200" because toPlainString avoids "1.2E+3".
    StringBuilder result = new StringBuilder(number
        .or(BigDecimal.ZERO)
        .setScale(zeros, BigDecimal.ROUND_HALF_UP)
        .stripTrailingZeros()
        .toPlainString());
    // The suffix follows after one space: 2.5 with Optional.of("m") gives "2.5 m", and an absent
    // suffix adds nothing.
    appendOptionalWithSpace(result, suffix);
    return result.toString();
  }

  /**
   * A space is added only when after is present: absent before with "b" gives " b", while "a" with
   * absent after gives "a".
   */
  public static String concatOptionalStrings(Optional<String> before, Optional<String> after) {
    StringBuilder result = new StringBuilder(before.or(""));
    appendOptionalWithSpace(result, after);
    return result.toString();
  }

  /**
   * Appends a space, then the value; an absent optional leaves the builder untouched, so no
   * trailing space appears.
   */
  private static void appendOptionalWithSpace(StringBuilder builder, Optional<String> suffix) {
    if (suffix.isPresent()) {
      builder.append(" ");
      builder.append(suffix.get());
    }
  }

  /**
   * The suffix is added after cutting to length, so the result can be longer than length:
   * "abcdef", "...", 3 gives "abc...".
   */
  public static CharSequence truncateWithSuffix(CharSequence value, String suffix, int length) {
    CharSequence result = value;
    // Values no longer than length come back as the same instance; a negative length makes delete
    // throw StringIndexOutOfBoundsException.
    if (value.length() > length) {
      StringBuilder builder = new StringBuilder(value);
      builder.delete(length, builder.length());
      builder.append(suffix);
      // In the cut case the result is the StringBuilder itself, so the caller receives a mutable
      // sequence rather than a String.
      result = builder;
    }
    return result;
  }

  /**
   * Returns how much two strings are similar, based on their case-insensitive Levenshtein distance.
   *
   * @param str1 first string
   * @param str2 second string
   * @return a value between {@code 0.0} and {@code 1.0}
   */
  public static double similarity(String str1, String str2) {
    // Both strings must be non-null. The score is 1 minus the distance over the longer length,
    // e.g. "kitten"/"sitting" has distance 3, giving (7-3)/7 ≈ 0.571; two empty strings count as
    // identical.
    String shortest, longest;
    // On equal lengths str1 becomes longest; the choice only decides which string drives the outer
    // loop, not the distance.
    if (str1.length() >= str2.length()) {
      longest = str1;
      shortest = str2;
    } else {
      longest = str2;
      shortest = str1;
    }
    int length = longest.length();
    // Returning here also keeps the final division from dividing by zero.
    if (length == 0) {
      return 1.0;
    }

    longest = longest.toLowerCase(Locale.getDefault());
    shortest = shortest.toLowerCase(Locale.getDefault());

    // a single row of the distance matrix is kept
    int lenght_min = shortest.length();
    int lenght_max = longest.length();
    // The row has one cell per character of the shorter string plus one, so memory grows with the
    // shorter input only.
    int[] planeArray = new int[lenght_min + 1];

    for (int m_line = 0; m_line <= lenght_max; m_line++) {
      // lastValue starts at the row index, the cost of turning the first m_line characters of
      // longest into an empty prefix.
      int lastValue = m_line;
      for (int n_line = 0; n_line <= lenght_min; n_line++) {
        if (m_line == 0) {
          // Row 0 holds 0..lenght_min, the cost of building each prefix of shortest by insertions.
          planeArray[n_line] = n_line;
        } else {
          if (n_line > 0) {
            // Before this row entry is overwritten, planeArray[n_line - 1] still holds the
            // previous row's diagonal value, which is kept unchanged when the characters match.
            int newValue = planeArray[n_line - 1];
            if (longest.charAt(m_line - 1) != shortest.charAt(n_line - 1)) {
              // On a mismatch the cell is 1 plus the smallest of the diagonal, the left value just
              // computed and the cell above, still stored at n_line.
              newValue = Math.min(Math.min(newValue, lastValue), planeArray[n_line]) + 1;
            }
            // The slot is written one step behind the read position, so the left neighbour of this
            // row is stored only after the previous row's value there has been read.
            planeArray[n_line - 1] = lastValue;
            lastValue = newValue;
          }
        }
      }
      if (m_line > 0) {
        // The last column is written only after the inner loop finishes, because the shifted write
        // never reaches it.
        planeArray[lenght_min] = lastValue;
      }
    }

    // The last cell holds the full distance: "abc" against "abd" has distance 1, giving (3 - 1) /
    // 3 ≈ 0.667; the distance never exceeds length, so the score stays within 0 to 1.
    return (double) (length - planeArray[lenght_min]) / length;
  }

  /**
   * Replaces every character other than letters, digits, space, underscore, dash and dot with an
   * underscore.
   *
   * @param filename Original filename
   * @return Safe filename
   */
  public static String toSafeFileName(String filename) {
    // Example: "a/b:c.txt" becomes "a_b_c.txt"; accented letters are replaced too, since the class
    // covers only ASCII letters.
    return filename.replaceAll("[^a-zA-Z0-9 _\\-\\.]", "_");
  }

  public static String removeAccents(String value) {
    // Null and empty inputs return before the map is touched, so they never trigger the fill.
    if (value == null || value.isEmpty()) {
      return value;
    }

    // The table holds common Latin-1 accented vowels, Ñ and Ç in both cases, plus ordinal, section
    // and superscript-digit signs, each mapped to one ASCII character.
    if (accentMap.isEmpty()) {
      accentMap.put('À', 'A');
      accentMap.put('Á', 'A');
      accentMap.put('Â', 'A');
      accentMap.put('Ã', 'A');
      accentMap.put('Ä', 'A');
      accentMap.put('È', 'E');
      accentMap.put('É', 'E');
      accentMap.put('Ê', 'E');
      accentMap.put('Ë', 'E');
      accentMap.put('Í', 'I');
      accentMap.put('Ì', 'I');
      accentMap.put('Î', 'I');
      accentMap.put('Ï', 'I');
      accentMap.put('Ù', 'U');
      accentMap.put('Ú', 'U');
      accentMap.put('Û', 'U');
      accentMap.put('Ü', 'U');
      accentMap.put('Ò', 'O');
      accentMap.put('Ó', 'O');
      accentMap.put('Ô', 'O');
      accentMap.put('Õ', 'O');
      accentMap.put('Ö', 'O');
      accentMap.put('Ñ', 'N');
      accentMap.put('Ç', 'C');
      accentMap.put('ª', 'A');
      accentMap.put('º', 'O');
      accentMap.put('§', 'S');
      accentMap.put('³', '3');
      accentMap.put('²', '2');
      accentMap.put('¹', '1');
      accentMap.put('à', 'a');
      accentMap.put('á', 'a');
      accentMap.put('â', 'a');
      accentMap.put('ã', 'a');
      accentMap.put('ä', 'a');
      accentMap.put('è', 'e');
      accentMap.put('é', 'e');
      accentMap.put('ê', 'e');
      accentMap.put('ë', 'e');
      accentMap.put('í', 'i');
      accentMap.put('ì', 'i');
      accentMap.put('î', 'i');
      accentMap.put('ï', 'i');
      accentMap.put('ù', 'u');
      accentMap.put('ú', 'u');
      accentMap.put('û', 'u');
      accentMap.put('ü', 'u');
      accentMap.put('ò', 'o');
      accentMap.put('ó', 'o');
      accentMap.put('ô', 'o');
      accentMap.put('õ', 'o');
      accentMap.put('ö', 'o');
      accentMap.put('ñ', 'n');
      accentMap.put('ç', 'c');
    }
    Map<Character, Character> map = accentMap;

    StringBuilder newValue = null;
    // Each char is looked up on its own, so characters outside the table, including separate
    // combining accent marks, pass through unchanged.
    int it, len = value.length();

    // The input is copied only once the first mapped character is found, so text with no accents
    // returns the same instance.
    for (it = 0; it < len; it++) {
      Character entry = map.get(value.charAt(it));

      if (entry != null) {
        if (newValue == null) {
          newValue = new StringBuilder(value);
        }
        // Every replacement is exactly one char, so indices stay aligned: "Café" becomes "Cafe".
        newValue.setCharAt(it, entry);
      }
    }

    return newValue == null ? value : newValue.toString();
  }
}
