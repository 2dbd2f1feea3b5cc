/*
 * Command that hands its mask Pixmap to context.applyFrozenFrame and throws a RuntimeException
 * when that call reports false.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class LoadMaskCommand extends Command {
  /**
   * Set by the caller before execution; perform passes it on without checking for null.
   */
  public Pixmap mask;

  /**
   * Command to load the mask used in freeze mode.
   */
  public LoadMaskCommand(VisualizationEngine application) {
    super(application);
    name = "CmdLoadMask";
  }

  @Override
  protected void perform() {
    final boolean result = context.applyFrozenFrame(mask);
    if (!result) {
      throw new RuntimeException("Not in Freeze mode");
    }
  }

  @Override
  protected void undo() {
  }
}
