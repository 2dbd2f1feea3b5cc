/*
 * Command that stores an int in the engine's static sensitivity field and applies it through
 * TrackballManipulator when a camera with a tween controller exists. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.camera.TrackballManipulator;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Change the current rendering level.
 */
public final class SetRenderLevelCommand extends Command {
  public int detailLevel;

  /**
   * Default constructor.
   */
  public SetRenderLevelCommand(final VisualizationEngine engine) {
    super(engine);
  }

  @Override
  protected final void perform() {
    VisualizationEngine.sensitivity = detailLevel;
    if (context.camera != null && context.camera.tweenController != null) {
      // Without a camera or a tween controller, only the static field is updated.
      TrackballManipulator.applySensitivity(detailLevel);
    }
  }

  @Override
  protected final void undo() {
  }
}
