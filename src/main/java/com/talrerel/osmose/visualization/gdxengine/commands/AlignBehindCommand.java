/*
 * Command that shows or hides the niche through VisualizationEngine according to its enabled flag;
 * undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class AlignBehindCommand extends Command {

  /**
   * Read when perform runs, so set it before executing.
   */
  public boolean enabled;

  public AlignBehindCommand(VisualizationEngine context) {
    super(context);
    name = "Command Alignment Behind";
  }

  @Override
  protected void perform() {
    VisualizationEngine.setNicheVisible(enabled);
  }

  @Override
  protected void undo() {
  }
}
