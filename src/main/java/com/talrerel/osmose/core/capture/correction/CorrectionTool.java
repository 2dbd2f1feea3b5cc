/*
 * A correction tool validates its work and reacts to UI actions.
 */
package com.talrerel.osmose.core.capture.correction;

import com.talrerel.osmose.core.listener.ActionListener;

public interface CorrectionTool {
    boolean validate();

    boolean handleEvent(ActionListener.Action action);
}
