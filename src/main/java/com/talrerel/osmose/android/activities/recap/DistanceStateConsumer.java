/*
 * An Rx consumer that stores each distance state from the tracker in the scene controller, then
 * tells the controller's listener that the search changed; ArCameraFragment subscribes it only for
 * Vuforia.
 */
package com.talrerel.osmose.android.activities.recap;

import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.tracking.Tracker;

final class DistanceStateConsumer implements io.reactivex.functions.Consumer {
  private final SceneController controller;

  @Override
  public final void accept(Object state) {
    controller.distanceState = (Tracker.DistanceState) state;
    controller.listener.onSearchChanged();
  }

  DistanceStateConsumer(SceneController controller) {
    this.controller = controller;
  }
}
