/*
 * Keeps the tracker's search and orientation states in BehaviorSubjects, so subscribers receive
 * the current value first. Setters compare against cached values and publish only when the state
 * changes, which keeps the values pushed every frame from flooding subscribers.
 */
package com.talrerel.osmose.ar;

import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.reactive.Observable;
import com.talrerel.osmose.tracking.Tracker;

public final class TrackingStateHolder implements Tracker {

	private final BehaviorSubject<OrientationState> orientationState;
	private final BehaviorSubject<SearchState> trackingState;
	/**
	 * Cached copies of the last published values, used to suppress repeated states.
	 */
	private OrientationState currentOrientation;
	private SearchState currentTracking;

	TrackingStateHolder() {
		orientationState = new BehaviorSubject<>(OrientationState.ORIENTATION_ENOUGH);
		trackingState = new BehaviorSubject<>(SearchState.SEARCHING);
		currentTracking = SearchState.SEARCHING;
		currentOrientation = OrientationState.ORIENTATION_ENOUGH;
	}

	final void setTracking(SearchState state) {
		if (state != currentTracking) {
			trackingState.setValue(state);
			currentTracking = state;
		}
	}

	final void setOrientation(OrientationState state) {
		if (!state.equals(currentOrientation)) {
			orientationState.setValue(state);
			currentOrientation = state;
		}
	}

	/**
	 * No distance stream is kept; callers receive null.
	 */
	@Override
	public Observable<DistanceState> getDistanceState() {
		return null;
	}

	@Override
	public Observable<OrientationState> getOrientationState() {
		return orientationState;
	}

	@Override
	public Observable<SearchState> getSearchState() {
		return trackingState;
	}
}
