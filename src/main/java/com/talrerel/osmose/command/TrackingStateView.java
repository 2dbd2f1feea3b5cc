package com.talrerel.osmose.command;

import com.talrerel.reactive.Observable;
import com.talrerel.osmose.tracking.Tracker;

/**
 * {@link TrackingStateHolder} {@link Tracker view} that forbids mutable access to the state internal values.
 */
public final class TrackingStateView implements Tracker {

  /**
   * Package-visible so BaseTracker can update the marker type directly.
   */
  final MarkerTypeHolder cameraState = new MarkerTypeHolder();
  private final TrackingStateHolder state;


  /**
   * @param state state holder to create a view of !
   */
  public TrackingStateView(TrackingStateHolder state) {
    this.state = state;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final Observable<SearchState> getSearchState() {
    // Reading a field of the final, constructor-set state cannot throw here unless state was null,
    // in which case null is returned.
    try {
      return this.state.statusObservable;
    } catch (NullPointerException exception) {
      return null;
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final Observable<DistanceState> getDistanceState() {
    try {
      return this.state.distanceObservable;
    } catch (NullPointerException exception) {
      return null;
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final Observable<OrientationState> getOrientationState() {
    try {
      return this.state.orientationObservable;
    } catch (NullPointerException exception) {
      return null;
    }
  }

}
