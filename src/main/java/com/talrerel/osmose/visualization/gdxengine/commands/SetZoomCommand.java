/*
 * Command that saves a zoom value on the engine and, when a camera with a tween controller exists,
 * passes it to the controller's setAutoFocusDelay. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Set the camera zoom.
 */
public final class SetZoomCommand extends Command {
  public float zoom;

  /**
   * Default constructor.
   */
  public SetZoomCommand(final VisualizationEngine engine) {
    super(engine);
  }

  @Override
  protected final void perform() {
    // savedZoom is written even when there is no camera.
    context.savedZoom = zoom;
    if (context.camera != null && context.camera.tweenController != null) {
      context.camera.tweenController.setAutoFocusDelay(zoom);
    }
  }

  @Override
  protected final void undo() {

  }
}
