/*
 * Base for correction tools that keeps the viewer controller; dispose runs the subclass hook
 * onDispose first, while the controller is still set, then clears it.
 */
package com.talrerel.osmose.core.capture.correction;

import com.talrerel.osmose.core.chooser.ViewerController;

/** Holds any state which should be in correction tools */
public abstract class AbstractCorrectionTool implements CorrectionTool {

    protected ViewerController controller;

    public final void setController(final ViewerController controller) {
        this.controller = controller;
    }

    public final void dispose() {
        onDispose();
        controller = null;
    }

    protected abstract void onDispose();
}
