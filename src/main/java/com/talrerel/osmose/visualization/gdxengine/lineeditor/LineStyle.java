/*
 * Style for the line editor: the LINES shape type, its colours, a 4-unit line width and an 8-unit
 * point radius.
 */
package com.talrerel.osmose.visualization.gdxengine.lineeditor;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeStyle;

public final class LineStyle extends ShapeStyle {

    @Override
    protected final ShapeType shapeType() {
        return ShapeType.LINES;
    }

    @Override
    protected final Color fillColor() {
        // Each call builds a new Color, so changing a returned instance leaves later calls
        // unaffected.
        return new Color(0xFF6F0055);
    }

    @Override
    protected final Color lineColor() {
        return new Color(0x039BE5FF);
    }

    @Override
    protected final Color highlightColor() {
        return new Color(0x4FC3F7FF);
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
