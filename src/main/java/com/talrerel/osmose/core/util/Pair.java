/*
 * Mutable two-value holder whose equality and hash both follow the current field values.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * A mutable pair of two values.
 *
 * @param <F> first object
 * @param <S> second object
 */
public class Pair<F, S> implements Serializable {
  public F first;
  public S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object other) {
    // Any Pair matches regardless of type parameters; because both fields are mutable, changing a
    // pair used as a map key or set member changes its hash and loses it.
    if (!(other instanceof Pair)) {
      return false;
    } else {
      Pair otherPair = (Pair) other;
      // Objects.equal accepts nulls, so two pairs of (null, null) are equal and neither field can
      // throw here.
      return Objects.equal(otherPair.first, this.first) && Objects.equal(otherPair.second, this.second);
    }
  }

  @Override
  public int hashCode() {
    // Folds first, then second, into a seed of 0 through CommonUtils.combineHash, keeping hashCode
    // in line with equals over both fields.
    int hash = CommonUtils.combineHash(0, this.first);
    hash = CommonUtils.combineHash(hash, this.second);
    return hash;
  }
}
