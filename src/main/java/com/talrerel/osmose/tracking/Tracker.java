/*
 * Three observable streams report distance, orientation and search progress; TrackingMode and
 * StabilityState are declared here, but no stream of this interface emits them.
 */
package com.talrerel.osmose.tracking;

import com.talrerel.reactive.Observable;

/**
 * Tracking status exposed as observable streams of the enum states below.
 */
public interface Tracker {
    Observable<DistanceState> getDistanceState();

    Observable<OrientationState> getOrientationState();

    Observable<SearchState> getSearchState();

    /**
     * Target of MarkerTypeConverter, which maps raw marker statuses onto these three modes.
     */
    enum TrackingMode {
        UNTRACKED, TRACKED, EXTENDED_TRACKED
    }

    enum StabilityState {
        STABILITY_UNSTABLE, STABILITY_STABLE
    }

    enum OrientationState {
        ORIENTATION_NOT_ENOUGH, ORIENTATION_ENOUGH
    }

    enum DistanceState {
        DISTANCE_NOT_ENOUGH, DISTANCE_ENOUGH
    }

    /**
     * Order of the tracking life cycle, from searching to tracking.
     */
    enum SearchState {
        SEARCHING, INITIALIZING, TRACKING
    }
}
