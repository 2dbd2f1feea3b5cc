/*
 * Managed component that receives a tracker search state, a loaded flag and an enum-keyed map of
 * serializable state.
 */
package com.talrerel.osmose.core.chooser;

import com.talrerel.osmose.core.lifecycle.ManagedComponent;
import com.talrerel.osmose.tracking.Tracker;

import java.io.Serializable;
import java.util.Map;

public interface ScreenshotModel extends ManagedComponent {
    void setScreenshotType(Tracker.SearchState as);

    void setLoaded(boolean wasConfigurationLoaded);

    void setStateMap(Map<Enum, Serializable> stateMap);
}
