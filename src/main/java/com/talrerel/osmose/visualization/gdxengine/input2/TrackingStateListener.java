/*
 * Observer that casts each received value to SearchState and stores it in the engine's
 * trackingState, where hide() later reacts to changes.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.talrerel.osmose.tracking.Tracker.SearchState;
import com.talrerel.reactive.Observer;

public final class TrackingStateListener implements Observer {
    final VisualizationEngine engine;

    public TrackingStateListener(final VisualizationEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onNext(final Object value) {
        engine.trackingState = (SearchState) value;
    }
}
