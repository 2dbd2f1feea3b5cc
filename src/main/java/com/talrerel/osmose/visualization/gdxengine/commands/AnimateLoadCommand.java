/*
 * Command that, when the engine has a camera, resumes the scene's entities and refreshes the
 * accessory build on the interaction state. It then starts the camera animator with a value picked
 * from the animated flag, if a tween controller and animator exist. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Activate or not the animation pass after loading scene.
 */
public final class AnimateLoadCommand extends Command {
  public boolean animated; // Animated load

  /**
   * Default Constructor.
   */
  public AnimateLoadCommand(final VisualizationEngine argContext) {
    super(argContext);
    name = "CmdAnimateLoad";
  }

  @Override
  protected final void perform() {
    if (context.camera != null) {
      context.scene.resumeEntities();
      context.interactionState.refreshAccessoryBuild();
      CameraInputHandler camera = context.camera;
      if (camera.tweenController != null && camera.tweenController.animator != null) {
        // An animated value of true passes 0.0F, and false passes 4.0F.
        camera.tweenController.animator.animate(animated ? 0.0F : 4.0F);
      }
    }
  }

  @Override
  protected final void undo() {

  }
}
