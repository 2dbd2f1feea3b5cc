/*
 * A list of string tags that decides which assembly locations and male locations fit each other.
 * Compatibility means sharing one exact tag; similarity is 1.0 on an exact shared tag, otherwise
 * the best text similarity over all tag pairs. Tags are stored as a semicolon-separated string and
 * converted with tagsFromString and tagsToString.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssemblyTags implements Serializable, Comparable<AssemblyTags> {
  private static final String TAGS_SEPARATOR = ";";
  /**
   * The list passed in is kept as is, so later changes to it show here.
   */
  private final List<String> tags;

  public AssemblyTags(final List<String> tags) {
    this.tags = tags;
  }

  /**
   * False when either list is empty, since there is no tag to share.
   */
  public final boolean isCompatibleWith(final AssemblyTags other) {
    for (final String myTag : this.tags) {
      if (other.tags.contains(myTag)) {
        return true;
      }
    }
    return false;
  }

  // Renvoi la similitude des deux tagclouds (elle n'est pas symétrique).
  public final double similarityWith(final AssemblyTags other) {
    // Stays 0 when this tag list is empty.
    double maxSim = 0d;
    for (final String myTag : this.tags) {
      // Any exact shared tag returns 1.0 at once, even after lower fuzzy scores from earlier tags.
      if (other.tags.contains(myTag)) {
        return 1.0d;
      }
      for (final String otherTag : other.tags) {
        final double sim = TextUtils.similarity(myTag, otherTag);
        maxSim = Math.max(maxSim, sim);
      }
    }
    return maxSim;
  }

  /**
   * Null or empty input gives an empty tag list; "a;b" gives [a, b].
   */
  public static AssemblyTags tagsFromString(final String input) {
    final ArrayList<String> tagCloud = Lists.newArrayList();
    if (input != null && !input.isEmpty()) {
      Collections.addAll(tagCloud, input.split(TAGS_SEPARATOR));
    }
    return new AssemblyTags(tagCloud);
  }

  /**
   * Null and empty lists both give "", which tagsFromString reads back as an empty list.
   */
  public static String tagsToString(final List<String> tagCloud) {
    return (tagCloud != null && !tagCloud.isEmpty())
        ? (Joiner.on(TAGS_SEPARATOR)).join(tagCloud)
        : "";
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, this.tags);
  }

  @Override
  public boolean equals(final Object other) {
    return other != null && other.getClass() == AssemblyTags.class &&
           ((AssemblyTags) other).tags.equals(this.tags);
  }

  @Override
  public int compareTo(final AssemblyTags other) {
    // Orders by tag count only, so different tag lists of the same size compare as 0 while equals
    // still tells them apart.
    return CommonUtils.compareNullable(
        this.tags.size(), other.tags.size());
  }

  @Override
  public String toString() {
    return this.tags.toString();
  }
}
