/*
 * Style for the filled-shape editor: the FILLED_SHAPE type, its fill, outline and highlight
 * colours, a 4-unit line width and an 8-unit point radius.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeStyle;

public final class FilledStyle extends ShapeStyle {

    @Override
    protected final ShapeType shapeType() {
        return ShapeType.FILLED_SHAPE;
    }

    @Override
    protected final Color fillColor() {
        // Each colour getter builds a new Color, so a caller that changes the returned instance
        // leaves later calls unaffected.
        return new Color(0xFF6F0055);
    }

    @Override
    protected final Color lineColor() {
        return new Color(0xFF6F00FF);
    }

    @Override
    protected final Color highlightColor() {
        return new Color(0xFFD54FFF);
    }

    @Override
    protected final float lineWidth() {
        return 4f;
    }

    @Override
    protected final float pointRadius() {
        return 8f;
    }
}
