/*
 * Inserts one point into a ShapeModel and remembers the index it used, so revert removes exactly
 * that point. An open line, or a closed shape of two or fewer points, always appends; a larger
 * closed shape takes the point into its nearest edge.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.listener.command;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;

/**
 * Adds a point: at the end of an open line, or on the nearest edge of a closed shape.
 */
public final class AddPointCommand implements EditCommand {
  private final int x;
  private final int y;
  private final boolean closedShape;
  /**
   * Set by apply and read by revert, so apply must run first.
   */
  private int index;

  public AddPointCommand(final int x, final int y, final boolean closedShape) {
    this.x = x;
    this.y = y;
    this.closedShape = closedShape;
  }

  @Override
  public boolean apply(final ShapeModel model) {
    final Vector2 point = new Vector2(x, y);
    final int size = model.points.size();
    index = size;
    if (closedShape && size > 2) {
      double best = Double.MAX_VALUE;
      for (int i = 0; i < size; i++) {
        final double distance =
            ShapeModel.distanceToSegment(point, model.points.get(i), model.points.get((i + 1) % size), false);
        if (distance < best) {
          best = distance;
          // Inserting at i + 1 splits the edge from i to i + 1. On a 4-point shape the closing
          // edge gives i = 3 and index 4, an append that still lands between the last and the
          // first point. Strict < keeps the first of equally near edges.
          index = i + 1;
        }
      }
    }
    model.insertPoint(point, index);
    return true;
  }

  @Override
  public void revert(final ShapeModel model) {
    model.removePoint(index);
  }
}
