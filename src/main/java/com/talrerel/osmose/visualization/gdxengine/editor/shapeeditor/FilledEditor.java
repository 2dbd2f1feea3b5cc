/*
 * Editor input for filled shapes: it registers itself with the input multiplexer and supplies a
 * FilledTool as its shape editor. Each set of available edit actions is stored into lastActions. A
 * pending snapshot request becomes one thumbnail of the stage overlay on the next overlay draw,
 * and only while the overlay exists. A mode change that leaves the editor inactive drops the
 * request, and disposeStage releases both subjects and nulls them.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor;

import com.badlogic.gdx.InputMultiplexer;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.editor.EditorInput;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;
import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.reactive.PublishSubject;

public final class FilledEditor extends EditorInput {

    /**
     * Holds the most recent action array passed to onActionsAvailable.
     */
    public BehaviorSubject<ShapeEditorCallback.EditAction[]> lastActions;
    public PublishSubject<NamedImage> thumbnails;

    public FilledEditor(
        final InputMultiplexer inputMultiplexer,
        final RenderModeManager manager
    ) {
        super(inputMultiplexer, manager);
        inputMultiplexer.addProcessor(this);
        thumbnails = new PublishSubject<>();
        lastActions = new BehaviorSubject<>();
    }

    @Override
    protected final RenderModeManager.RenderMode getMode() {
        return RenderModeManager.RenderMode.RENDER_MODE_EDITOR;
    }

    @Override
    public final void disposeStage() {
        super.disposeStage();
        if (lastActions != null) {
            lastActions.dispose();
        }
        if (thumbnails != null) {
            thumbnails.dispose();
        }
        // Nulling after disposal means a repeated call finds null fields and skips the disposal
        // calls above.
        lastActions = null;
        thumbnails = null;
    }

    /**
     * Set by callers to ask for one thumbnail; drawOverlay clears it once the image is published.
     */
    public boolean snapshotPending;

    @Override
    protected final void drawOverlay() {
        // The flag is cleared before publishing, so one request gives exactly one image; while the
        // overlay is null the request waits for a later frame.
        if (snapshotPending && stage.overlay != null) {
            snapshotPending = false;
            thumbnails.publish(new NamedImage(stage.overlay.toPixmap(true), stage.overlay.describe()));
        }
    }

    @Override
    public final void onModeChangedWithOptions(
        final RenderModeManager.RenderMode startingMode,
        final RenderModeManager.RenderMode endingMode,
        final Callback finished
    ) {
        super.onModeChangedWithOptions(startingMode, endingMode, finished);
        // A request survives the mode switch only if the editor is still active afterwards.
        snapshotPending = snapshotPending && active;
    }

    @Override
    public final void onActionsAvailable(final ShapeEditorCallback.EditAction... actions) {
        super.onActionsAvailable(actions);
        lastActions.setValue(actions);
    }

    @Override
    public final ShapeEditor createEditor() {
        return new FilledTool();
    }
}
