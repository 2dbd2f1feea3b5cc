/*
 * Command that copies enabled into the render layer's avoidCollisions flag.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class SetCameraCollisionCommand extends Command {
  /** Whether camera collision is enabled. */
  public boolean enabled;

  public SetCameraCollisionCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdSetCameraCollision";
  }

  @Override
  protected void perform() {
    // Without a render layer the command does nothing and raises no error.
    if (context.renderLayer != null) {
      context.renderLayer.avoidCollisions = enabled;
    }
  }

  @Override
  protected void undo() {
  }
}
