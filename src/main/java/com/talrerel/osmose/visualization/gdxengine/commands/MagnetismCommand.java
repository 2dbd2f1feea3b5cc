/*
 * Command whose perform passes its enabled flag to the static VisualizationEngine.setWallVisible,
 * a setting shared by the whole engine; undo leaves it as set.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Command used to toggle magnetism.
 */
public final class MagnetismCommand extends Command {

  /** Whether magnetism is enabled. */
  public boolean enabled;

  public MagnetismCommand(VisualizationEngine application) {
    super(application);
    name = "Command Magnetism";
  }

  @Override
  protected void perform() {
    VisualizationEngine.setWallVisible(enabled);
  }

  @Override
  protected void undo() {
  }
}
