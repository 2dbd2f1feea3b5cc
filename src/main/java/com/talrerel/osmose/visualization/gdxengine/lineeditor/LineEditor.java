/*
 * Editor input for line mode: it registers itself with the input multiplexer, supplies a LineTool,
 * and keeps the latest point list passed to onPointsChanged in points. It draws no overlay, and
 * disposeStage releases the snapshot subject and nulls it.
 */
package com.talrerel.osmose.visualization.gdxengine.lineeditor;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.google.common.collect.Lists;
import com.talrerel.osmose.visualization.gdxengine.editor.EditorInput;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.reactive.PublishSubject;

import java.util.List;

public final class LineEditor extends EditorInput {

    public PublishSubject<NamedPoints> snapshots;
    public List<Vector2> points = Lists.newArrayList();

    public LineEditor(
        final InputMultiplexer inputMultiplexer,
        final RenderModeManager manager
    ) {
        super(inputMultiplexer, manager);
        inputMultiplexer.addProcessor(this);
        snapshots = new PublishSubject<>();
    }

    @Override
    protected final RenderModeManager.RenderMode getMode() {
        return RenderModeManager.RenderMode.RENDER_MODE_LINE_EDITOR;
    }

    @Override
    protected final void drawOverlay() {}

    @Override
    public final void disposeStage() {
        super.disposeStage();
        if (snapshots != null) {
            snapshots.dispose();
        }
        snapshots = null;
    }

    @Override
    public final ShapeEditor createEditor() {
        return new LineTool();
    }

    @Override
    public final void onPointsChanged(final List<Vector2> points) {
        super.onPointsChanged(points);
        // The received list is kept by reference, not copied, so later changes to it show here.
        // Null becomes an empty list, so readers of points never see null.
        if (points != null) {
            this.points = points;
        } else {
            this.points = Lists.newArrayList();
        }
    }
}
