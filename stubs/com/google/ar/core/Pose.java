// Stand-in for ARCore's Pose (com.google.ar:core, a device SDK not served here): a rigid transform, translation in metres and rotation as a quaternion (x, y, z, w).
package com.google.ar.core;

public class Pose {
    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    /**
     * Of ARCore's translation getters only ty is present.
     */
    public float ty() {
        return t[1];
    }

    public Pose inverse() {
        float[] conjugate = {-q[0], -q[1], -q[2], q[3]};
        float[] back = rotate(conjugate, new float[]{-t[0], -t[1], -t[2]});
        return new Pose(back, conjugate);
    }

    /** Column-major 4x4 matrix. */
    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                t[0], t[1], t[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    private static float[] rotate(float[] q, float[] v) {
        // v + 2w (q x v) + 2 q x (q x v)
        float cx = q[1] * v[2] - q[2] * v[1], cy = q[2] * v[0] - q[0] * v[2], cz = q[0] * v[1] - q[1] * v[0];
        float ddx = q[1] * cz - q[2] * cy, ddy = q[2] * cx - q[0] * cz, ddz = q[0] * cy - q[1] * cx;
        return new float[]{v[0] + 2 * (q[3] * cx + ddx), v[1] + 2 * (q[3] * cy + ddy), v[2] + 2 * (q[3] * cz + ddz)};
    }
}
