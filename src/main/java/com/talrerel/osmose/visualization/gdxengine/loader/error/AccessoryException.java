package com.talrerel.osmose.visualization.gdxengine.loader.error;

import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

/**
 * Thrown for an error concerning an accessory on its parent.
 * 
 */
public final class AccessoryException extends Exception {


  /**
   * Thrown for an error concerning an accessory on its parent.
   * 
   * @param point
   * @param parent
   * @param message detail appended to the message
   */
  public AccessoryException(AnchoredPoint point, FurnitureNode parent,
         String message) {
    // A null point or parent shows as empty brackets. The message is appended right after the
    // closing bracket with no separator, so the caller must supply a leading space.
    super("Accessory : " +
     "[" + (point != null ? point.name : "") + "]" + " on parent" +
      " : [" + (parent != null ? parent.name : "") + "]" + message);
  }
}
