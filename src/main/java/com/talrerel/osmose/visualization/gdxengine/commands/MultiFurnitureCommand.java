package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * 3D engine mode between classic and multi
 */
public final class MultiFurnitureCommand extends Command {

  /** Whether multi furniture mode is enabled. */
  public boolean enabled;

  public MultiFurnitureCommand(VisualizationEngine application) {
    super(application);
    name = "CmdMultiFurniture";
  }

  @Override
  protected void perform() {
    // true selects multi mode and false selects classic.
    context.setViewerMode(enabled);

  }

  @Override
  protected void undo() {
    // Undo applies the opposite of enabled, assuming the mode was opposite before.
    context.setViewerMode(!enabled);
  }
}
