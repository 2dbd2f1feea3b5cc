package com.talrerel.osmose.tracking.vuforia;

/**
 * Stand-in for the Vuforia marker-tracking session's callbacks (the Vuforia SDK is a device SDK
 * that cannot be had here): what the session tells the screen that shows it.
 */
public interface VuforiaCallbacks {

  /** The scene's mode changed (the configurator tells it too): the screen switches camera and render mode. */
  void onModeChanged();

  /** The camera is being opened. */
  void onCameraStarting();

  /** The camera is started: the screen hides its loading overlay. */
  void onClose();

  /** The session's state changed. */
  void onStateChanged(int newState);

  /** The session asks for the tracking filters to be applied to it. */
  void applyTrackingFilters();

  /** Whether the screen is busy and the session should wait. */
  boolean isBusy();
}
