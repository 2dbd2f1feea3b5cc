package com.talrerel.osmose.visualization.gdxengine.loader.error;

import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

/**
 * Thrown if an accessory doesn't have the room it needs.
 *
 */
public final class AccessoryNoRoomException extends Exception {

  /**
   * Thrown if an accessory doesn't have the room it needs.
   *
   * @param point
   * @param parent
   */
  public AccessoryNoRoomException(final AnchoredPoint point, final
  FurnitureNode parent) {
    // A null point or parent shows as empty brackets, so the message can always be built.
    super("Accessory : " +
        "[" + (point != null ? point.name : "") + "]" + " on parent" +
        " : [" + (parent != null ? parent.name : "") + "]" +
        " don't have enough place");
  }
}
