/*
 * Command that only sets the layout engine's snapshotPending flag.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Get a mask.
 */
public final class EditorGetMaskCommand extends Command {
  /**
   * Default constructor.
   */
  public EditorGetMaskCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdEditorGetMask";
  }

  @Override
  protected final void perform() {
    context.layoutEngine.snapshotPending = true;
  }

  @Override
  public final void undo() {
    // Undo sets the same flag to true, exactly as perform does, so running undo has the same
    // effect as running perform again.
    context.layoutEngine.snapshotPending = true;
  }
}
