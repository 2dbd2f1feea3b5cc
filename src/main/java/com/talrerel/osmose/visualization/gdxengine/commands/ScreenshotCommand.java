/*
 * Command that requests a screenshot from the view manager unless its screenshot state is
 * DEACTIVATED.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer.ScreenshotState;

public final class ScreenshotCommand extends Command {

  public ScreenshotCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdScreenshot";
    cancelOnError = false;
  }

  @Override
  protected void perform() {
    // Assigns rather than only setting true, so in the DEACTIVATED state an earlier pending
    // request is cleared.
    context.viewManager.screenshotPending =
        context.viewManager.state != ScreenshotState.DEACTIVATED;
  }

  @Override
  protected void undo() {
  }
}
