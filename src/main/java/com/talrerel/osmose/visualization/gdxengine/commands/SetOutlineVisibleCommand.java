package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Configure outline visibility.
 */
public class SetOutlineVisibleCommand extends Command {
  public boolean outlineVisible;

  /**
   * Default constructor.
   */
  public SetOutlineVisibleCommand(final VisualizationEngine engine) {
    super(engine);
    name = SetOutlineVisibleCommand.class.getName();
  }

  @Override
  protected final void perform() {
    boolean visible = outlineVisible;
    // The outlines are the selection zone's line boxes; a missing scene is skipped.
    if (context.scene != null && context.scene.tracker != null) {
      context.scene.tracker.visible = visible;
    }
  }

  @Override
  protected final void undo() {
  }
}
