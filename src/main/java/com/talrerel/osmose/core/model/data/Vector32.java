/*
 * Mutable three-component float vector with copy construction, value equality, hashing over x, y
 * and z, and a bracketed text form.
 */
package com.talrerel.osmose.core.model.data;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

/** A representation of coordinates. */
public final class Vector32 implements Serializable {
  public float x;
  public float y;
  public float z;

  /**
   * Leaves all three components at the float default of 0.
   */
  public Vector32() {}

  /**
   * Copies the other vector's values, so the two vectors stay independent afterwards.
   */
  public Vector32(final Vector32 other) {
    this(other.x, other.y, other.z);
  }

  public Vector32(final float x, final float y, final float z) {
    set(x, y, z);
  }

  public final void set(final float x, final float y, final float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public final boolean equals(Object o) {
    // Both null and any other class give false, before the cast below.
    if (o == null
        || o.getClass() != this.getClass()) {
      return false;
    }
    final Vector32 other = (Vector32) o;
    return CommonUtils.objectsEqual(x, other.x)
        && CommonUtils.objectsEqual(y, other.y)
        && CommonUtils.objectsEqual(z, other.z);
  }

  @Override
  public final int hashCode() {
    int hash = 0;
    // Folds x, y and z in order, matching the fields that equals compares.
    hash = CommonUtils.combineHash(hash, x);
    hash = CommonUtils.combineHash(hash, y);
    hash = CommonUtils.combineHash(hash, z);
    return hash;
  }

  @Override
  public final String toString() {
    // Renders the vector as [x, y, z], for example [1.0, 2.5, 0.0].
    return "[" + this.x + ", " + this.y + ", " + this.z + "]";
  }
}
