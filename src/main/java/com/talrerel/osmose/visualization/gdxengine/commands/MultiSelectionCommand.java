/*
 * Command that copies enabled into context.pending when performed; undo is empty, so the flag
 * keeps its new value after an undo.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Enables or disables multiselection.
 */
public final class MultiSelectionCommand extends Command {

  /** Whether multiselection is enabled. */
  public boolean enabled;

  public MultiSelectionCommand(VisualizationEngine application) {
    super(application);
    name = "Command MultiSelection";
  }

  @Override
  protected void perform() {
    context.pending = enabled;

  }

  @Override
  protected void undo() {

  }

}
