/*
 * Mutable pair of public int coordinates that defaults to the origin, with equality, hashing and a
 * bracketed text form based on both values.
 */
package com.talrerel.osmose.core.model.data;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

/** A representative of an integer position. */
public final class IntPoint implements Serializable {
  public int x;
  public int y;

  public IntPoint() {
    this(0, 0);
  }

  public IntPoint(int x, int y) {
    set(x, y);
  }

  public final void set(final IntPoint other) {
    set(other.x, other.y);
  }

  public final void set(final int x, final int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public final boolean equals(Object o) {
    // Both a null argument and a different class give false, before the cast below.
    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }
    final IntPoint other = (IntPoint) o;
    return CommonUtils.objectsEqual(x, other.x) && CommonUtils.objectsEqual(y, other.y);
  }

  @Override
  public final int hashCode() {
    int hash = 0;
    // x is combined before y, the same order as equals compares them; mutating a point held in a
    // hash collection changes its hash.
    hash = CommonUtils.combineHash(hash, x);
    hash = CommonUtils.combineHash(hash, y);
    return hash;
  }

  @Override
  public final String toString() {
    // Renders the point as [x, y], for example [3, -4].
    return "[" + this.x + ", " + this.y + "]";
  }
}
