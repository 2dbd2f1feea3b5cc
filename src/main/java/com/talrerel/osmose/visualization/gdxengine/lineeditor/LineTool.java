/*
 * Point handling for lines: a drag that starts on no existing point adds a point at the truncated
 * map position. Releasing a point removes it only when it is the model's last point.
 */
package com.talrerel.osmose.visualization.gdxengine.lineeditor;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeStyle;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.AddPointCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.RemovePointCommand;

public final class LineTool extends ShapeEditor {

    @Override
    protected final ShapeStyle createStyle() {
        return new LineStyle();
    }

    @Override
    protected final void onPointDragged(final int pointIndex, final Vector2 mapCoords) {
        if (pointIndex == -1) { // out
            applyAction(new AddPointCommand((int) mapCoords.x, (int) mapCoords.y, false), true);
        }
    }

    @Override
    protected final void onPointReleased(final int pointIndex) {
        if (pointIndex != -1) {
            // Only the final point can be removed: with 4 points, releasing index 3 removes it,
            // while releasing index 1 leaves the line unchanged.
            if (pointIndex == model.points.size() - 1) {
                applyAction(new RemovePointCommand(pointIndex), true);
            }
        }
    }
}
