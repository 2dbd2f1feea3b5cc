/*
 * Implements the same input and tool-callback interfaces as GdxInputController but acts on
 * nothing: every input method returns false, so each event passes to the next processor, and every
 * tool callback either does nothing or reports false. The constructor stores the camera holder,
 * and callers can assign the public fields, but no method in this class reads any of them.
 */
package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.overlay.MoveButtonPanel;
import com.talrerel.osmose.visualization.gdxengine.overlay.ToolCallbacks;
import com.talrerel.osmose.visualization.gdxengine.overlay.UpPanel;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

/**
 * Input handler that ignores all input events and tool callbacks.
 */
public final class NullInputHandler implements InputProcessor,
        Disposable,
        ToolCallbacks
{

    private final CameraHolder sceneContext;
    public boolean active;
    public PointOfInterestRepresentation objects;
    public UpPanel selectionOverlay;
    public MoveButtonPanel panelOverlay;

    public NullInputHandler(final CameraHolder sceneContext) {
        super();
        this.sceneContext = sceneContext;
    }

    @Override
    public final boolean keyDown(final int keycode) {
        return false;
    }

    @Override
    public final boolean keyTyped(final char character) {
        return false;
    }

    @Override
    public final boolean keyUp(final int keycode) {
        return false;
    }

    @Override
    public final boolean mouseMoved(final int screenX,
        final int screenY)
    {
        return false;
    }

    @Override
    public final boolean scrolled(final float amountX, final float amountY) {
        return false;
    }

    @Override
    public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
      // A cancelled touch is routed to touchUp, as in GdxInputController, and so also returns
      // false.
      return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public final boolean touchDown(final int screenX,
        final int screenY,
        final int pointer,
        final int button)
    {
        return false;
    }

    @Override
    public final boolean touchDragged(final int screenX,
        final int screenY,
        final int pointer)
    {
        return false;
    }

    @Override
    public final boolean touchUp(final int screenX,
        final int screenY,
        final int pointer,
        final int button)
    {
        return false;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void stopRising() {
    }

    @Override
    public final void startRising() {
    }

    /**
     * GdxInputController returns whether the button is still pressed; these always return false
     * and queue no repeated step.
     */
    @Override
    public final boolean moveForward(final int button) {
        return false;
    }

    @Override
    public final boolean moveBackward(final int button) {
        return false;
    }

    @Override
    public final boolean moveLeft(final int button) {
        return false;
    }

    @Override
    public final boolean moveRight(final int button) {
        return false;
    }

}
