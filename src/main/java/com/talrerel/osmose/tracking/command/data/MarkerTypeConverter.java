/*
 * Maps a marker tracker's integer status onto the three-state TrackingMode.
 */
package com.talrerel.osmose.tracking.command.data;

import com.talrerel.osmose.tracking.Tracker.TrackingMode;

/**
 * Turns a marker tracker's raw status into a tracking mode.
 */
public final class MarkerTypeConverter {

    /**
     * Raw statuses, as the marker tracker numbers them: 0 and 1 no pose, 2 detected, 3 tracked,
     * 4 extended tracked.
     */
    public static TrackingMode createSimplifedMarkerFromInt(int status) {
        switch (status) {
            case 2:
            case 3:
                return TrackingMode.TRACKED;
            case 4:
                return TrackingMode.EXTENDED_TRACKED;
            // Any other value, including negatives and codes above 4, falls to UNTRACKED, so
            // unknown statuses never count as tracked.
            default:
                return TrackingMode.UNTRACKED;
        }
    }
}
