/*
 * Entry points for capture correction: show the capture view or overlay, reset the camera, and get
 * the three tools and the view.
 */
package com.talrerel.osmose.core.capture.correction;

public interface CaptureCorrector {

    void showCaptureView();

    void showCaptureOverlay();

    void resetCamera();

    CorrectionTool getEraserTool();

    CorrectionTool getExposureTool();

    CorrectionTool getLineEditorTool();

    CorrectionView getView();

    enum CaptureState {
        NO_CURRENT_CAPTURE,
        WAITING_FOR_RESULT,
    }
}
