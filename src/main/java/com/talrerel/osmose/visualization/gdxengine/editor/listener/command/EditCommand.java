package com.talrerel.osmose.visualization.gdxengine.editor.listener.command;

import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;

/**
 * An undoable edit of a shape model, kept in the edit history.
 */
public interface EditCommand {
  /** Applies the edit; false when nothing changed, so the history does not record it. */
  boolean apply(ShapeModel model);

  /** Undoes what apply did. */
  void revert(ShapeModel model);
}
