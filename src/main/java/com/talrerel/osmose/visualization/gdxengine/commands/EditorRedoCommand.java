/*
 * Command that calls the layout engine's redo. Undo calls the engine's undo, so the engine's own
 * history is the only state involved.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Redo the last editor action.
 */
public final class EditorRedoCommand extends Command {

  /**
   * Default constructor.
   */
  public EditorRedoCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdEditorRedo";
  }

  @Override
  protected final void perform() {
    context.layoutEngine.redo();
  }

  @Override
  public final void undo() {
    // This undo is the exact mirror of EditorUndoCommand's perform.
    context.layoutEngine.undo();
  }
}
