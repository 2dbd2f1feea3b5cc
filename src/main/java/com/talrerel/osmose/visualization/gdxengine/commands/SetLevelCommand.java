/*
 * Command that stores a camera level on the engine and, only while the render mode is the viewer
 * mode, also writes it into the camera animator's mode. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Change the current camera level.
 */
public final class SetLevelCommand extends Command {
  public int level;

  /**
   * Default constructor.
   */
  public SetLevelCommand(final VisualizationEngine engine) {
    super(engine);
  }

  @Override
  protected final void perform() {
    context.savedCameraMode = level;
    // Apply to the viewer camera when in viewer mode
    RenderMode currentMode = context.modeState.mode;
    // In viewer mode the camera, its tween controller and its animator must all be non-null,
    // because they are dereferenced directly.
    if (currentMode == RenderMode.RENDER_MODE_VIEWER) {
      context.camera.tweenController.animator.mode = level;
    }
  }

  @Override
  protected final void undo() {

  }
}
