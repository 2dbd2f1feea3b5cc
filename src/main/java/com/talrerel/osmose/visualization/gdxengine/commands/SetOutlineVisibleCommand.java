package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.outline.OutlineManager;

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
    // A missing outline manager or pass is skipped, and the same flag goes to every pass that
    // exists.
    if (context.outline != null) {
      OutlineManager outline = context.outline;
      if (outline.firstPass != null) {
        outline.firstPass.visible = visible;
      }
      if (outline.secondPass != null) {
        outline.secondPass.visible = visible;
      }
      if (outline.thirdPass != null) {
        outline.thirdPass.visible = visible;
      }
    }
  }

  @Override
  protected final void undo() {
  }
}
