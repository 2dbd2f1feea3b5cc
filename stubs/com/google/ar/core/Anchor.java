// Stand-in for ARCore's Anchor (com.google.ar:core, a device SDK not served here): a fixed pose in the world.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    /**
     * Fixed; ARCore refines it over time.
     */
    public Pose getPose() {
        return pose;
    }
}
