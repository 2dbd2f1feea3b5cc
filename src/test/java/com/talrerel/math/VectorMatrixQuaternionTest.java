/*
 * Checks Vector32, Matrix42 and Quaternion2 on small cases whose results are known by hand: cross
 * product, normalization, distance, scale followed by translation, and composing quarter turns
 * about Z. It also checks the zero vector and the zero axis edge cases.
 */
package com.talrerel.math;

import static org.junit.Assert.assertEquals;

import com.talrerel.math.matrix.Matrix42;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;

import org.junit.Test;

public class VectorMatrixQuaternionTest {
    private static void assertVector(float x, float y, float z, Vector32 v) {
        // Each component is compared within 1e-5.
        assertEquals(x, v.x, 1e-5f);
        assertEquals(y, v.y, 1e-5f);
        assertEquals(z, v.z, 1e-5f);
    }

    @Test
    public void vectorsCrossNormalizeAndMeasure() {
        assertVector(0, 0, 1, Vector32.X.cpy().cross(Vector32.Y));
        // (3, 4, 0) has length 5, so it normalizes to (0.6, 0.8, 0).
        assertVector(0.6f, 0.8f, 0, new Vector32(3, 4, 0).normalize());
        // The difference is (3, 4, 0), whose length is 5.
        assertEquals(5f, new Vector32(1, 1, 1).dst(new Vector32(4, 5, 1)), 1e-5f);
        // A zero vector stays zero instead of turning into NaN.
        assertVector(0, 0, 0, new Vector32((byte) 0).normalize());
    }

    @Test
    public void matrixTranslationFollowsScale() {
        // The translation is scaled along with everything else, so (1, 2, 3) times 2 moves the
        // origin to (2, 4, 6).
        Matrix42 m = new Matrix42().scale(2, 2, 2).translate(1, 2, 3);
        assertVector(2, 4, 6, m.apply(new Vector32((byte) 0)));
    }

    @Test
    public void quaternionsComposeRotations() {
        // Slots w, x, y hold the axis part, z the scalar.
        Quaternion2 quarter = new Quaternion2().setFromAxisAngle(Vector32.Z, (float) Math.PI / 2);
        // A quarter turn about Z has sin(π/4) in the axis slot for z and cos(π/4) as the scalar,
        // both about 0.70710677.
        assertEquals(0.70710677f, quarter.y, 1e-5f);
        assertEquals(0.70710677f, quarter.z, 1e-5f);
        // Two quarter turns make a half turn: the axis part becomes sin(π/2) = 1 and the scalar
        // becomes cos(π/2) = 0.
        Quaternion2 half = new Quaternion2(quarter).mul(quarter);
        assertEquals(0f, half.w, 1e-5f);
        assertEquals(1f, half.y, 1e-5f);
        assertEquals(0f, half.z, 1e-5f);
        // A zero axis gives the identity rotation.
        Quaternion2 none = new Quaternion2().setFromAxisAngle(new Vector32((byte) 0), 1f);
        // The scalar slot of the identity is 1.
        assertEquals(1f, none.z, 0f);
    }
}
