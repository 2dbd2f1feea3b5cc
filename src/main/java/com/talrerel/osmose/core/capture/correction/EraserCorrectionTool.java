/*
 * Eraser correction: maps the ERASER_FIX actions onto the shared photo-correction steps of
 * PhotoCorrectionTool and supplies its flag keys, mode and error text. Beginning switches to
 * ERASER mode and starts on a copy of the current capture, if there is one. Its correct step turns
 * the capture's edit lines into start and end coordinate arrays, reads the camera vectors and
 * reports success.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.chooser.ScreenView.UiFlag;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.EditHistory;

import java.util.List;

/** Tool linked to eraser correction actions */
public final class EraserCorrectionTool extends PhotoCorrectionTool {

    @Override
    public boolean handleEvent(final ActionListener.Action action) {
        switch (action) {
            case ERASER_FIX_BEGIN:
                // The mode is set before startCorrection because startCorrection refreshes the
                // display only when the controller is already in ERASER mode.
                controller.supportsMode(Mode3d.ERASER);

                final Optional<? extends BaseCapture> maybeCapture =
                    controller.stateManager.currentChange.project.environment()
                        .currentBaseCapture();
                // Without a current capture the mode still changes, but no correction starts and
                // later apply or validate steps find no copy to work on.
                if (maybeCapture.isPresent()) {
                    startCorrection(
                        maybeCapture.get());
                }
                break;
            case ERASER_FIX_APPLY:
                apply();
                break;
            case ERASER_FIX_CANCEL:
                cancel();
                break;
            case ERASER_FIX_RESET:
                reset();
                break;
            case ERASER_FIX_VALIDATE:
                validateCorrection();
                break;
            default:
                break;
        }
        // Every action is reported as handled, including ones this tool ignores.
        return true;
    }

    @Override
    public boolean validate() {
        // The interface's validate and ERASER_FIX_VALIDATE go through the same validateCorrection.
        validateCorrection();
        return true;
    }

    /**
     * Keys under which saveState and restoreState keep this tool's corrected file, reset flag and
     * capture copy.
     */
    @Override
    UiFlag tempFileKey() {
        return UiFlag.ERASER_TEMP_FILE;
    }

    @Override
    UiFlag resetKey() {
        return UiFlag.ERASER_RESET_CAPTURE;
    }

    @Override
    UiFlag captureKey() {
        return UiFlag.ERASER_CAPTURE;
    }

    @Override
    protected Mode3d mode() {
        return Mode3d.ERASER;
    }

    @Override
    protected Strings errorString() {
        return Strings.ERROR_ERASER_CORRECTION;
    }

    /**
     * Gathers the edit lines and camera vectors of the capture for the
     * eraser correction
     *
     * @return always true
     */
    @Override
    protected boolean correct(
        final String src,
        final String saveLocation,
        final BaseCapture capture) {

        capture.mask().maskAsImage.get();

        // Fetch points from incoming edit history
        final List<Vector2> points;
        // Without stored lines the point list is empty and all four arrays have length zero.
        if (capture.lines().isPresent()) {
            points = EditHistory.parsePoints(
                capture.lines().get());
        } else {
            points =
                Lists.newArrayList();
        }

        // Points will not be null here
        final int[] startxs = new int[points.size() / 2];
        final int[] endxs = new int[points.size() / 2];
        final int[] startys = new int[points.size() / 2];
        final int[] endys = new int[points.size() / 2];
        for (int i = 0; i < points.size() - 1; i += 2) {
            final Vector2 start = points.get(i);
            final Vector2 end = points.get(i + 1);
            startxs[i / 2] = (int) start.x;
            startys[i / 2] = (int) start.y;
            endxs[i / 2] = (int) end.x;
            endys[i / 2] = (int) end.y;
        }

        // Each camera vector is copied into a plain float array in x, y, z order.
        final Vector32 cameraPosition =
            capture.getCameraPosition();
        final float[] pos =
            new float[]{cameraPosition.x, cameraPosition.y, cameraPosition.z};
        final Vector32 cameraDirection =
            capture.getCameraDirection();
        final float[] dir =
            new float[]{cameraDirection.x, cameraDirection.y, cameraDirection.z};
        final Vector32 up =
            capture.getCameraUp();
        final float[] upVect = new float[]{up.x, up.y, up.z};

        return true;
    }

    /**
     * To be called once correction is over
     */
    @Override
    protected void restoreMode() {
        // Returns to the capture's own 3D mode; cancel and validateCorrection call this before
        // clearState, while the capture copy is still set, and nothing happens after dispose
        // cleared the controller.
        if ((controller != null) && capture.isPresent()) {
            controller.supportsMode(capture.get()
                .associated3dMode());
        }
    }
}
