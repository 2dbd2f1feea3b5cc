/*
 * Mutable pair of public float coordinates that defaults to the origin, with equality and hashing
 * based on both values through CommonUtils.
 */
package com.talrerel.osmose.core.model.data;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

/** A representative of a float based position. */
public final class FloatPoint implements Serializable {
  public float x;
  public float y;

  public FloatPoint() {
    this(0, 0);
  }

  public FloatPoint(final float x, final float y) {
    set(x, y);
  }

  public final void set(final float x, final float y) {
    this.x = x;
    this.y = y;
  }

  public final void set(final FloatPoint other) {
    set(other.x, other.y);
  }

  @Override
  public final boolean equals(Object o) {
    // An exact class match is required; because the class is final, this rejects only null and
    // objects of other types.
    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }
    final FloatPoint other = (FloatPoint) o;
    return CommonUtils.objectsEqual(x, other.x) && CommonUtils.objectsEqual(y, other.y);
  }

  @Override
  public final int hashCode() {
    // Folds x and then y into a running hash so that it agrees with equals; changing the fields of
    // a point used as a map key or set member changes its hash.
    int hash = 0;
    hash = CommonUtils.combineHash(hash, x);
    hash = CommonUtils.combineHash(hash, y);
    return hash;
  }
}
