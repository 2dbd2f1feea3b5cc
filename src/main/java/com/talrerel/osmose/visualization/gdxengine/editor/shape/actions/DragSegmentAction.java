/*
 * Records a whole point drag as one undoable step: apply moves the point to the release position,
 * and revert moves it back to the press position.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shape.actions;

import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.EditCommand;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;

/**
 * A whole drag of one point, from where it started to where it was released.
 */
public final class DragSegmentAction implements EditCommand {
  private final int index;
  private final int startX;
  private final int startY;
  /**
   * The caller sets endX and endY when the drag ends, before apply; until then both are 0 and
   * apply would move the point to the origin.
   */
  public int endX;
  public int endY;

  public DragSegmentAction(final int index, final int startX, final int startY) {
    this.index = index;
    this.startX = startX;
    this.startY = startY;
  }

  @Override
  public boolean apply(final ShapeModel model) {
    model.setPointPosition(index, endX, endY);
    // Always true, so even a drag released where it started is recorded.
    return true;
  }

  @Override
  public void revert(final ShapeModel model) {
    model.setPointPosition(index, startX, startY);
  }
}
