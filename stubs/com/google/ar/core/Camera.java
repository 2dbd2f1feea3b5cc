// Stand-in for ARCore's Camera (com.google.ar:core, a device SDK not served here): the pose and projection of the stand-in session's camera.
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final TrackingState trackingState;

    Camera(Pose pose, TrackingState trackingState) {
        this.pose = pose;
        this.trackingState = trackingState;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** OpenGL projection, column-major, for a 60 degree vertical field of view on a 9:16 portrait screen. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        // Fixed field of view and aspect, whatever the device; ARCore derives them from its camera
        // and display geometry.
        float f = (float) (1.0 / Math.tan(Math.toRadians(30.0)));
        float aspect = 9f / 16f;
        for (int i = 0; i < 16; i++) {
            dest[offset + i] = 0f;
        }
        dest[offset] = f / aspect;
        dest[offset + 5] = f;
        dest[offset + 10] = (far + near) / (near - far);
        dest[offset + 11] = -1f;
        dest[offset + 14] = 2f * far * near / (near - far);
    }
}
