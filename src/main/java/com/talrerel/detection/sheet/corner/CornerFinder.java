package com.talrerel.detection.sheet.corner;

import b.f.f.l;

import com.talrerel.geometry.Point3D;

/**
 * Finds the four corners of a segmented sheet; implementations return false once {@link #cancelled} is set.
 */
public abstract class CornerFinder
{
  public       boolean cancelled = false;

  /**
   * Writes up to four corners into destCorners and returns true on success. Callers should ignore
   * the array when it returns false.
   */
  public abstract boolean findCorners(l segmentation, Point3D[] destCorners);
}
