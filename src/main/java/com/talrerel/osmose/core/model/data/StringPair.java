/*
 * Immutable holder of two string references, fixed at construction, with no equality or hashing of
 * its own.
 */
package com.talrerel.osmose.core.model.data;

/** A pair of strings. */
public final class StringPair {
  public final String first;
  public final String second;

  public StringPair(final String first, final String second) {
    this.first = first;
    this.second = second;
  }
}
