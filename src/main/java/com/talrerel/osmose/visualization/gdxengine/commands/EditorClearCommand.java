/*
 * Command that clears the layout engine's shape. Its undo relies on the layout engine's own undo
 * history rather than on state saved here.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Clear the editor.
 */
public final class EditorClearCommand extends Command {

  /**
   * Default constructor.
   */
  public EditorClearCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdEditorClear";
  }

  @Override
  protected final void perform() {
    context.layoutEngine.clearShape();
  }

  @Override
  public final void undo() {
    // This undo is public, so code outside the package can call it directly.
    context.layoutEngine.undo();
  }
}
