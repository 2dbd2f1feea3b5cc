// Stand-in for ARCore's PointCloud (com.google.ar:core, a device SDK not served here): four feature points on the floor around its centre.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class PointCloud {
    private final FloatBuffer points;

    PointCloud(Pose center) {
        float[] m = new float[16];
        center.toMatrix(m, 0);
        points = FloatBuffer.wrap(new float[]{
                m[12] - 0.5f, m[13], m[14] - 0.5f, 1f,
                m[12] + 0.5f, m[13], m[14] - 0.5f, 1f,
                m[12] + 0.5f, m[13], m[14] + 0.5f, 1f,
                m[12] - 0.5f, m[13], m[14] + 0.5f, 1f});
    }

    /** x, y, z, confidence per point, in world space. */
    public FloatBuffer getPoints() {
        return points;
    }

    /**
     * Does nothing; ARCore frees the cloud's native memory here.
     */
    public void release() {
    }
}
