/*
 * Interpolates an angle from points[0] to points[1]; when the direct gap is 180 degrees or more,
 * it travels the other way through 0/360.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import aurelienribon.tweenengine.TweenPath;

/**
 * Tween path for angle tweening, taking the shortest way around 360 degrees.
 */
public final class AngleTweenPath implements TweenPath {
  @Override
  public final float compute(final float t, final float[] points, int pointsCount) {
    if (Math.abs(points[1] - points[0]) < 180) { return points[0] + t * (points[1] - points[0]); }
    else {
      // For example, going from 10 to 350 gives (370 - 20t) % 360, which runs 10, 0, 350 as t goes
      // 0, 0.5, 1.
      if (points[1] - points[0] > 0) { return (points[0] + 360 - t * (360 - (points[1] - points[0]))) % 360f; }
      else { return (points[0] + t * (points[1] - points[0] + 360)) % 360f; }
    }
  }
}
