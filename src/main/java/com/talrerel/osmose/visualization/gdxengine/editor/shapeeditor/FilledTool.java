/*
 * Point handling for filled shapes: a drag that starts on no existing point adds a point at the
 * map position, and releasing an existing point removes it. Both edits go through applyAction.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeStyle;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.AddPointCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.RemovePointCommand;

public final class FilledTool extends ShapeEditor {

    @Override
    protected final ShapeStyle createStyle() {
        return new FilledStyle();
    }

    @Override
    protected final void onPointDragged(final int pointIndex, final Vector2 mapCoords) {
        // -1 marks a drag with no point under it; coordinates are truncated toward zero, so (12.7,
        // -3.4) becomes (12, -3).
        if (pointIndex == -1) { // out
            applyAction(new AddPointCommand((int) mapCoords.x, (int) mapCoords.y, true), true);
        }
    }

    @Override
    protected final void onPointReleased(final int pointIndex) {
        if (pointIndex != -1) {
            applyAction(new RemovePointCommand(pointIndex), true);
        }
    }
}
