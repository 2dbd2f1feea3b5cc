/*
 * Pairs a Vector32 position with an Rgba rotation, both held by reference. set copies another
 * placement's component values into the objects this one already holds, and equality and hashing
 * cover both parts.
 */
package com.talrerel.osmose.core.model.data;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

/** A position combined with a rotation. */
public final class Placement implements Serializable {
  public Vector32 position;
  public Rgba rotation;

  public Placement(final Vector32 position, final Rgba rotation) {
    this.position = position;
    this.rotation = rotation;
  }

  /**
   * Copies values into the existing objects rather than sharing the other placement's, so later
   * changes to the other do not reach this one; both placements need non-null parts.
   */
  public final void set(final Placement other) {
    position.set(other.position.x, other.position.y, other.position.z);
    rotation.set(other.rotation.red, other.rotation.green, other.rotation.blue, other.rotation.alpha);
  }

  /** Position reference. Do not modify its values directly! */
  public final Vector32 getPosition() {
    return position;
  }

  /** Rotation reference. Do not modify its values directly! */
  public final Rgba getRotation() {
    return rotation;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }
    final Placement other = (Placement) o;
    // Position is compared first, and a mismatch returns false without comparing rotations.
    if (!CommonUtils.objectsEqual(this.position, other.position)) {
      return false;
    }
    if (!CommonUtils.objectsEqual(this.rotation, other.rotation)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int hash = 0;
    // Combines the hashes of position and rotation, so mutating either part of a stored placement
    // changes its hash.
    hash = CommonUtils.combineHash(hash, position);
    hash = CommonUtils.combineHash(hash, rotation);
    return hash;
  }
}
