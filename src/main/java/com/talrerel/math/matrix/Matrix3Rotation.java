/*
 * Nine-float 3x3 matrix in column-major order that starts as the identity. Its rotate overwrites
 * every entry with a rotation about the z axis instead of multiplying into the current values.
 */
package com.talrerel.math.matrix;

public final class Matrix3Rotation extends Rotation {

	/**
	 * The matrix values in column-major order:
	 *
	 * <pre>
	 *  m00, m01, m02
	 *  m10, m11, m12
	 *  m20, m21, m22
	 * </pre>
	 */
	public float[] values = new float[9];
	
	protected static final Matrix3Rotation IDENTITY = new Matrix3Rotation();
	
	public Matrix3Rotation() {
		for (int i = 0; i < 8; i++) {
			this.values[i] = 0.0f;
		}
		values[0] = values[4] = values[8] = 1.0f;
	}
	
	public Matrix3Rotation(float[] values) {
		System.arraycopy(values, 0, this.values, 0, this.values.length);
	}

    /**
     * For an angle of π/2, cos is about 0 and sin is 1, so the first column becomes (0, 1, 0) and
     * the second becomes (-1, 0, 0).
     */
    @Override
    public final Rotation rotate(float radianAngle) {
        float cos = (float) Math.cos(radianAngle);
        float sin = (float) Math.sin(radianAngle);
        this.values[0] = cos;
        this.values[1] = sin;
        this.values[2] = 0;
        this.values[3] = -sin;
        this.values[4] = cos;
        this.values[5] = 0;
        this.values[6] = 0;
        this.values[7] = 0;
        this.values[8] = 1; 
        return this;
    }	
}
