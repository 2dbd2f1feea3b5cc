/*
 * Command that turns the engine's point cloud on or off through a static setter, using its flag.
 * Undo calls the same setter with the negated flag.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Enable or disable furniture adjustment.
 */
public final class EnableFurnitureAdjustmentCommand extends Command {
  public boolean adjustmentEnabled;

  /**
   * Default constructor.
   */
  public EnableFurnitureAdjustmentCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdEnableFurnitureAdjustement";
  }

  @Override
  protected final void perform() {
    // The setter is static, so it acts on engine-wide state rather than through this command's
    // context.
    VisualizationEngine.setPointCloudEnabled(adjustmentEnabled);
  }

  @Override
  protected final void undo() {
    VisualizationEngine.setPointCloudEnabled(!adjustmentEnabled);
  }
}
