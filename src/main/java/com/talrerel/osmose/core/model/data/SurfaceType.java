package com.talrerel.osmose.core.model.data;

/** The different kinds of surface types. */
public enum SurfaceType {
  floor,
  wall,
  /**
   * Only floor and wall are undeprecated; the combined values remain so stored names still map to
   * a constant.
   */
  @Deprecated
  ceiling,
  @Deprecated
  floor_and_wall,
  @Deprecated
  wall_or_ceiling,
  @Deprecated
  floor_or_wall_or_ceiling
}
