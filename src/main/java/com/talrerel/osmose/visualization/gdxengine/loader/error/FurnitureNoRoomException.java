package com.talrerel.osmose.visualization.gdxengine.loader.error;

import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

/**
 * Thrown if a furniture doesn't have the room it needs.
 *
 */
public final class FurnitureNoRoomException extends Exception {


  /**
   * Thrown if a furniture doesn't have the room it needs.
   *
   * @param parent
   */
  public FurnitureNoRoomException(final FurnitureNode parent) {
    // A null parent gives empty brackets rather than failing.
    super("Furniture : " + "[" + (parent != null ? parent.name : "") + "]" +
         " don't have enough place");
  }
}
