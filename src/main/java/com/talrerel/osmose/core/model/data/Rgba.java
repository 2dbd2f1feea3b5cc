/*
 * Mutable holder of four public float components with value equality and hashing over all four.
 */
package com.talrerel.osmose.core.model.data;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

/** Four float components; the last one defaults to 1. */
public final class Rgba implements Serializable {
  public float red;
  public float green;
  public float blue;
  public float alpha;

  public Rgba() {
    // The default instance is (0, 0, 0, 1): the first three components are zero and alpha is one.
    this(0, 0, 0, 1);
  }

  public Rgba(final float red, final float green, final float blue, final float alpha) {
    set(red, green, blue, alpha);
  }

  public final void set(
      final float red, final float green, final float blue, final float alpha) {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }
    final Rgba other = (Rgba) o;
    // All four components must match, checked in the order red, green, blue, alpha, and the check
    // stops at the first difference.
    return CommonUtils.objectsEqual(red, other.red)
        && CommonUtils.objectsEqual(green, other.green)
        && CommonUtils.objectsEqual(blue, other.blue)
        && CommonUtils.objectsEqual(alpha, other.alpha);
  }

  @Override
  public final int hashCode() {
    int hash = 0;
    // Hashes the components in the same order as equals, so equal instances always give the same
    // hash.
    hash = CommonUtils.combineHash(hash, red);
    hash = CommonUtils.combineHash(hash, green);
    hash = CommonUtils.combineHash(hash, blue);
    hash = CommonUtils.combineHash(hash, alpha);
    return hash;
  }
}
