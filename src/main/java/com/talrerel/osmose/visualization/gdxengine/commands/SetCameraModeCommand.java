/*
 * Command that stores its limits as the render layer's orbit setting, doing nothing when there is
 * no render layer.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator.CameraLimits;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Command to set the camera limits.
 */
public final class SetCameraModeCommand extends Command {
  /**
   * Assigned by reference, so later changes to this CameraLimits object are visible through
   * renderLayer.orbit.
   */
  public CameraLimits limits;

  public SetCameraModeCommand(final VisualizationEngine application) {
    super(application);
  }

  @Override
  protected void perform() {
    if (context.renderLayer != null) {
      context.renderLayer.orbit = limits;
    }
  }

  @Override
  protected void undo() {

  }
}
