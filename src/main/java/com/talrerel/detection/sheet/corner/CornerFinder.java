package com.talrerel.detection.sheet.corner;

import boofcv.struct.image.GrayU8;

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
  public abstract boolean findCorners(GrayU8 segmentation, Point3D[] destCorners);
}
