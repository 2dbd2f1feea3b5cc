/*
 * Keeps the simplified tracking mode of the detected marker, starting at UNTRACKED, and publishes
 * it through a behaviour subject only when it changes; BaseTracker writes raw engine values here
 * and reads markerType directly.
 */
package com.talrerel.osmose.command;

import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.osmose.tracking.Tracker.TrackingMode;
import com.talrerel.osmose.tracking.command.data.MarkerTypeConverter;

/**
 * Mutable marker type subject.
 */
public final class MarkerTypeHolder {

  private final BehaviorSubject<TrackingMode> markerTypeObservable;
  TrackingMode markerType = TrackingMode.UNTRACKED;


  public MarkerTypeHolder() {
    this.markerTypeObservable = new BehaviorSubject<>(this.markerType);
  }

  /**
   * Defines the detected marker.
   *
   * @param i raw marker value from the engine
   */
  public final void setMarkerType(int i) {
    // Raw values that convert to the same mode publish nothing.
    TrackingMode newMarkerType = MarkerTypeConverter.createSimplifedMarkerFromInt(i);
    if (this.markerType != newMarkerType) {
      this.markerType = newMarkerType;
      this.markerTypeObservable.setValue(this.markerType);
    }
  }


}
