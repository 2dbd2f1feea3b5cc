/*
 * Removes one point and keeps it, so revert can put it back at the same index.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.listener.command;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;

/**
 * Removes the point at an index.
 */
public final class RemovePointCommand implements EditCommand {
  private final int index;
  private Vector2 removed;

  public RemovePointCommand(final int index) {
    this.index = index;
  }

  @Override
  public boolean apply(final ShapeModel model) {
    // With no point at the index nothing changes, and returning false keeps this no-op out of the
    // history.
    if (model.getPoint(index) == null) return false;
    removed = model.removePoint(index);
    return true;
  }

  @Override
  public void revert(final ShapeModel model) {
    model.insertPoint(removed, index);
  }
}
