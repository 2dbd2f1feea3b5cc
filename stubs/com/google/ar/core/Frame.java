// Stand-in for ARCore's Frame (com.google.ar:core, a device SDK not served here): one camera frame of the stand-in session.
package com.google.ar.core;

public class Frame {
    private final Camera camera;
    private final Plane floor;

    Frame(Camera camera, Plane floor) {
        this.camera = camera;
        this.floor = floor;
    }

    public Camera getCamera() {
        return camera;
    }

    public LightEstimate getLightEstimate() {
        return new LightEstimate(camera.getTrackingState() == TrackingState.TRACKING);
    }

    /** Feature points on the floor plane. */
    public PointCloud acquirePointCloud() {
        // The same four points every frame, unlike ARCore's cloud.
        return new PointCloud(floor.getCenterPose());
    }
}
