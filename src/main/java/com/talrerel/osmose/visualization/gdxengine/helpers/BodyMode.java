/*
 * Integer body-mode constants; DEFAULT and OVERLAY share the value 0 with NONE, so comparing
 * values cannot tell these three apart.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

/**
 * Body modes: how a body collides (none, its box, its floor footprint), the layer it is drawn in,
 * and whether a move applies to one item or to the selected group.
 */
public final class BodyMode {
  public static final int NONE = 0;
  public static final int DEFAULT = NONE;
  public static final int FACE = 1;
  public static final int FLOOR = 2;
  /** Overlays (labels, grids) are drawn over the scene and take no part in collisions. */
  public static final int OVERLAY = NONE;
  public static final int SINGLE = 3;

  private BodyMode() {}
}
