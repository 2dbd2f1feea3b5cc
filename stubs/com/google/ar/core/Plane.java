// Stand-in for ARCore's Plane (com.google.ar:core, a device SDK not served here): the stand-in session's floor, always tracked.
package com.google.ar.core;

public class Plane {
    private final Pose centerPose;

    Plane(Pose centerPose) {
        this.centerPose = centerPose;
    }

    public TrackingState getTrackingState() {
        // Never paused or stopped, unlike ARCore's planes.
        return TrackingState.TRACKING;
    }

    public Type getType() {
        return Type.HORIZONTAL_UPWARD_FACING;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }

    public enum Type {
        HORIZONTAL_UPWARD_FACING
    }
}
