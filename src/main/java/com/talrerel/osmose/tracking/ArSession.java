/*
 * Groups one session's tracker, camera state provider, engine and settings.
 */
package com.talrerel.osmose.tracking;

public interface ArSession {
    Tracker getTracker();

    StateProvider getCamera();

    ArEngine getEngine();

    TrackerSettings getSettings();
}
