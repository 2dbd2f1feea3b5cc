/*
 * Empties the shape in one undoable step: apply saves the current points and gives the model a new
 * empty list, and revert hands the saved list back.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shape.actions;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.EditCommand;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Clears every point of the shape.
 */
public final class ResetAction implements EditCommand {
  private final List<Vector2> saved = new ArrayList<>();

  @Override
  public boolean apply(final ShapeModel model) {
    // Clearing first drops any points saved by an earlier apply of this same command.
    saved.clear();
    saved.addAll(model.points);
    model.setPoints(new ArrayList<Vector2>());
    return true;
  }

  @Override
  public void revert(final ShapeModel model) {
    model.setPoints(saved);
  }
}
