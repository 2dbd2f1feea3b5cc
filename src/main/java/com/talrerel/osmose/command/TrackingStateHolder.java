/*
 * Holds the tracking status, the distance, orientation and stability states, and the tilt,
 * stability angle and distance values, each paired with a behaviour subject seeded from the
 * field's initial value. The state setters notify only on change, and the distance value setter
 * notifies only after a large enough move. BaseTracker writes the tilt and stability angle fields
 * and their subjects directly, and TrackingStateView exposes the status, distance and orientation
 * subjects read-only.
 */
package com.talrerel.osmose.command;

import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.osmose.tracking.Tracker.DistanceState;
import com.talrerel.osmose.tracking.Tracker.OrientationState;
import com.talrerel.osmose.tracking.Tracker.SearchState;
import com.talrerel.osmose.tracking.Tracker.StabilityState;

/**
 * State data holder, implementing lightweight {@link BehaviorSubject subjects} for listening changes.
 */
public final class TrackingStateHolder {

  /**
   * A new distance must differ by more than 8 from the last published one. For example, after 100
   * is published, 107 stays silent and 109 is published.
   */
  private static final float DISTANCE_THRESHOLD_METTERS = 8;

  SearchState     trackingStatus = SearchState.SEARCHING;
  DistanceState   distanceState  = DistanceState.DISTANCE_NOT_ENOUGH;
  OrientationState orientationState = OrientationState.ORIENTATION_NOT_ENOUGH;
  StabilityState  stabilityState   = StabilityState.STABILITY_UNSTABLE;

  /**
   * This is the smallest positive float, so the first distance differing by more than 8 from about
   * zero is published.
   */
  private float lastDistanceValue = Float.MIN_VALUE;
  //   Tilt related variables.
  float lastTiltValue = Float.MIN_VALUE;

  final BehaviorSubject<DistanceState> distanceObservable;
  private final BehaviorSubject<StabilityState> stabilityObservable;
  final BehaviorSubject<OrientationState> orientationObservable;
  final BehaviorSubject<SearchState> statusObservable;
  private final BehaviorSubject<Float> distanceValueObservable;
  final BehaviorSubject<Float> tiltObservable;
  final BehaviorSubject<Float> stabilityAngleObservable;

  /**
   * BaseTracker assigns these fields and publishes through tiltObservable and
   * stabilityAngleObservable itself.
   */
  float tiltValue;
  float stabilityAngle;
  private float distanceValue;

  public TrackingStateHolder() {
    this.distanceObservable = new BehaviorSubject<>(this.distanceState);
    this.stabilityObservable = new BehaviorSubject<>(this.stabilityState);
    this.orientationObservable = new BehaviorSubject<>(this.orientationState);
    this.statusObservable = new BehaviorSubject<>(this.trackingStatus);
    this.distanceValueObservable = new BehaviorSubject<>(this.distanceValue);
    this.tiltObservable = new BehaviorSubject<>(this.tiltValue);
    this.stabilityAngleObservable = new BehaviorSubject<>(this.stabilityAngle);
  }

  /**
   * Updates distance value.
   *
   * @param distance distance between the observer and the detected marker
   */
  public final void setDistanceValue(float distance) {
    // The latest reading is always stored, even when nothing is published.
    this.distanceValue = distance;
    if (Math.abs(this.distanceValue - this.lastDistanceValue)
        > TrackingStateHolder.DISTANCE_THRESHOLD_METTERS) {
      this.lastDistanceValue = distance;
      this.distanceValueObservable.setValue(this.distanceValue);
    }
  }

  /**
   * Updates tracking status.
   *
   * @param status new tracking status
   */
  public final void setTrackingStatus(SearchState status) {
    // Repeated values publish nothing, so listeners see only transitions, even though BaseTracker
    // calls these setters on every frame.
    if (this.trackingStatus != status) {
      this.trackingStatus = status;
      this.statusObservable.setValue(this.trackingStatus);
    }
  }

  /**
   * Updates the distance state.
   *
   * @param distance new distance state
   */
  public final void setDistanceState(DistanceState distance) {
    if (this.distanceState != distance) {
      this.distanceState = distance;
      this.distanceObservable.setValue(this.distanceState);
    }
  }

  /**
   * Updates orientation state to keep relevant systems informed.
   *
   * @param state current orientation state change
   */
  public final void setOrientationState(OrientationState state) {
    if (this.orientationState != state) {
      this.orientationState = state;
      this.orientationObservable.setValue(this.orientationState);
    }
  }

  /**
   * Updates stability state.
   *
   * @param newState new stability state
   */
  public final void setStabilityState(StabilityState newState) {
    if (this.stabilityState != newState) {
      this.stabilityState = newState;
      this.stabilityObservable.setValue(this.stabilityState);
    }
  }
}
