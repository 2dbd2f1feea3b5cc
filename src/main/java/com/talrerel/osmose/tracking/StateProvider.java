/*
 * Life-cycle hooks following a start, resume, pause, stop sequence, plus a final release and a
 * filter reset.
 */
package com.talrerel.osmose.tracking;

/**
 * Life cycle of an AR session's camera, driven by the screen that shows it.
 */
public interface StateProvider {

    /**
     * Opens the camera session; the activity and the frame listener must be set first.
     */
    void createSession();

    void onStart();

    void resume();

    void pause();

    void onStop();

    void release();

    void resetFilters();
}
