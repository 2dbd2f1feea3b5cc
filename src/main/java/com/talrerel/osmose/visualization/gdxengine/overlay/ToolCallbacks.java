/*
 * Actions the overlay panels trigger: four directional moves, plus starting and stopping rising.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay;

public interface ToolCallbacks {

  boolean moveForward(int button);

  boolean moveBackward(int button);

  boolean moveLeft(int button);

  boolean moveRight(int button);

  void startRising();

  void stopRising();
}
