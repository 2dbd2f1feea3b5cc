/*
 * A node group holding a white FloorGrid, which CameraTouchController activates when drag editing
 * starts and deactivates on reset.
 */
package com.talrerel.osmose.visualization.gdxengine.camera2;

import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.poi.overlay.FloorGrid;

public final class DefaultCamera
  extends NodeGroup
{
  public DefaultCamera()
  {
    addChild(new FloorGrid(FloorGrid.WHITE));
  }
}
