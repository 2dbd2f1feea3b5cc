/*
 * Command that steps the layout engine's history back through undo. Undoing this command steps it
 * forward again with redo, the reverse of EditorRedoCommand.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Undo the last editor action.
 */
public final class EditorUndoCommand extends Command {

  /**
   * Default constructor.
   */
  public EditorUndoCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdEditorUndo";
  }

  @Override
  protected final void perform() {
    context.layoutEngine.undo();
  }

  @Override
  public final void undo() {
    context.layoutEngine.redo();
  }
}
