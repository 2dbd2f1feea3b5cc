/*
 * A male connection point of an accessory, made of an id and a tag set, that selects the assembly
 * locations it can attach to. A location is compatible when it is overridable and shares at least
 * one tag. When a parent location is given, the compatible locations are ranked by how similar
 * their tags are to the parent's, and only those tied at the top score are kept. Equality, hashing
 * and ordering rely on the id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class AssemblyMaleLocation implements Serializable, Comparable<AssemblyMaleLocation> {
  /**
   * Sole identity for equals, hashCode and compareTo; the tags never take part.
   */
  private final long id;
  private final AssemblyTags tags;

  public AssemblyMaleLocation(final long id, final AssemblyTags tags) {
    this.id = id;
    this.tags = tags;
  }

  // Renvoi les locations compatibles, ET la similarité avec le parent
  public final Pair<List<AssemblyLocation>, Double> bestCompatibleLocations(
      final Collection<AssemblyLocation> allLocations, final Optional<AssemblyLocation> parentLoc) {
    // Returns an empty list with score 0 when nothing is compatible.
    final List<AssemblyLocation> result = Lists.newArrayList();
    final List<AssemblyLocation> allCompatibles = allCompatibleLocations(allLocations);

    double highestScore = 0;
    if (parentLoc.isPresent()) {
      for (final AssemblyLocation loc : allCompatibleLocations(allLocations)) {
        final double currentScore = loc.tags().similarityWith(parentLoc.get().tags());
        // A higher score clears the list and raises the bar, while an equal score appends.
        // Example: scores 0.3, 0.8, 0.8, 0.5 give the two 0.8 locations at 0.8; a first score of 0
        // is added without clearing.
        if (result.isEmpty() || currentScore >= highestScore) {
          if (Double.compare(currentScore, highestScore) != 0) {
            result.clear();
            highestScore = currentScore;
          }
          result.add(loc);
        }
      }
    } else {
      // Without a parent, every compatible location is kept at score 1.0, the same value an exact
      // tag match gives.
      result.addAll(allCompatibles);
      highestScore = 1.0d;
    }
    return new Pair<>(result, highestScore);
  }

  public final List<AssemblyLocation> allCompatibleLocations(
      final Collection<AssemblyLocation> allLocations) {
    final List<AssemblyLocation> result = Lists.newArrayList();
    for (final AssemblyLocation location : allLocations) {
      if (location.overridable() && tags.isCompatibleWith(location.tags())) {
        result.add(location);
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, this.id);
  }

  @Override
  public boolean equals(final Object other) {
    // Requires the exact class, so a subclass instance is never equal even with the same id.
    return other != null && other.getClass() == AssemblyMaleLocation.class &&
           ((AssemblyMaleLocation) other).id == this.id;
  }

  @Override
  public int compareTo(final AssemblyMaleLocation other) {
    return CommonUtils.compareNullable(this.id, other.id);
  }

  @Override
  public String toString() {
    return this.id + " Tags : " + this.tags.toString();
  }
}
