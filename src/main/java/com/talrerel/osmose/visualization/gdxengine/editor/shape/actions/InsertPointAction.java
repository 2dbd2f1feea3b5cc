/*
 * Moves an existing point to (x, y) and restores its earlier position on revert.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shape.actions;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.EditCommand;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;

/**
 * Puts the point at an index to a new position.
 */
public final class InsertPointAction implements EditCommand {
  private final int index;
  private final int x;
  private final int y;
  /**
   * Filled with set, which copies the coordinates, so it keeps the old position whatever later
   * happens to the model's own vector.
   */
  private final Vector2 previous = new Vector2();

  public InsertPointAction(final int index, final int x, final int y) {
    this.index = index;
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean apply(final ShapeModel model) {
    final Vector2 point = model.getPoint(index);
    // An index with no point changes nothing and stays out of the history.
    if (point == null) return false;
    previous.set(point);
    model.setPointPosition(index, x, y);
    return true;
  }

  @Override
  public void revert(final ShapeModel model) {
    // The stored float coordinates are cast to int, which truncates toward zero: 12.8 goes back as
    // 12.
    model.setPointPosition(index, (int) previous.x, (int) previous.y);
  }
}
