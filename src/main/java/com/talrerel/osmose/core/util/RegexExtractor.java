/*
 * Compiles a regular expression once and appends each non-overlapping match, in order and with no
 * separator, to a caller's StringBuilder; for \d+ on "a12b3" it appends "123".
 */
package com.talrerel.osmose.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexExtractor {

  private final Pattern pattern;

  public RegexExtractor(String regex) {
    pattern = Pattern.compile(regex);
  }

  public final void appendMatches(String text, StringBuilder result) {
    Matcher matcher = pattern.matcher(text);
    while (matcher.find()) {
      result.append(matcher.group(0));
    }
  }
}
