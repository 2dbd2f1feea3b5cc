/*
 * Exposure correction: maps the EXPOSURE_FIX actions onto PhotoCorrectionTool's shared steps and
 * supplies its flag keys, mode and error text. Its correct step passes the source and target paths
 * to the options service and takes the boolean answer as success.
 */
package com.talrerel.osmose.core.capture.correction;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.chooser.ScreenView.UiFlag;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

/** Tool linked to exposure correction actions */
public final class ExposureCorrectionTool
    extends PhotoCorrectionTool {

    @Override
    public boolean handleEvent(final ActionListener.Action action) {
        switch (action) {
            // EXPOSURE_FIX_BEGIN_INIT is the only action answered with false; every other action
            // returns true.
            case EXPOSURE_FIX_BEGIN_INIT:
                return false;
            case EXPOSURE_FIX_BEGIN:
                // The mode is set through the price service's state manager, while startCorrection
                // refreshes the display only if the controller's state manager already reports
                // EXPOSURE_FIX.
                ConfiguratorController.getPriceService()
                    .stateManager.setMode(Mode3d.EXPOSURE_FIX);
                final Optional<? extends BaseCapture> maybeCapture =
                    controller.stateManager.currentChange.project.environment()
                        .currentBaseCapture();
                // Without a current capture no correction starts, though the mode has already
                // changed.
                if (maybeCapture.isPresent()) {
                    startCorrection(
                        maybeCapture.get());
                }
                break;
            case EXPOSURE_FIX_APPLY:
                apply();
                break;
            case EXPOSURE_FIX_CANCEL:
                cancel();
                break;
            case EXPOSURE_FIX_RESET:
                reset();
                break;
            case EXPOSURE_FIX_VALIDATE:
                validateCorrection();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean validate() {
        validateCorrection();
        return true;
    }

    @Override
    UiFlag tempFileKey() {
        return UiFlag.EXPOSURE_TEMP_FILE;
    }

    @Override
    UiFlag resetKey() {
        return UiFlag.EXPOSURE_RESET_CAPTURE;
    }

    @Override
    UiFlag captureKey() {
        return UiFlag.EXPOSURE_CAPTURE;
    }

    @Override
    protected Mode3d mode() {
        return Mode3d.EXPOSURE_FIX;
    }

    @Override
    protected Strings errorString() {
        return Strings.ERROR_EXPOSURE_CORRECTION;
    }

    @Override
    protected boolean correct(
        final String src,
        final String saveLocation,
        final BaseCapture capture) {
        // A false answer makes apply throw, which ends in a displayed error carrying this tool's
        // error text.
        return ConfiguratorController.getOptions().hasOptionValue(src, saveLocation);
    }

    /**
     * To be called once correction is over
     */
    @Override
    protected void restoreMode() {
        // Returns to the capture's own 3D mode; it is skipped once dispose cleared the controller
        // or when no copy was started.
        if ((controller != null) && capture.isPresent()) {
            controller.supportsMode(capture.get()
                .associated3dMode());
        }
    }
}
