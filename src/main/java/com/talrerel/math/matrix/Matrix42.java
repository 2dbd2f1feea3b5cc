/*
 * 4x4 float matrix stored column-major in a 16-element array, starting as the identity. translate,
 * rotate and scale each multiply the current matrix on the right by the matching transform and
 * return this for chaining. All three read the old values back from the static TEMP matrix that
 * every instance shares, so its contents after any call are scratch. apply and getColumn copy
 * entries into a vector the caller supplies.
 */
package com.talrerel.math.matrix;

import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector3Base;

public final class Matrix42 extends Transformable<Matrix42> {

	/**
	 * Scratch matrix shared by every instance. Each transform copies this matrix into it first, so
	 * its formulas read the unchanged old values while overwriting values.
	 */
	protected static final Matrix42 TEMP = new Matrix42();

	/**
	 * The matrix values in column-major order:
	 *
	 * <pre>
	 * m00, m01, m02, m03
	 * m10, m11, m12, m13
	 * m20, m21, m22, m23
	 * m30, m31, m32, m33
	 * </pre>
	 */
	public float[] values = new float[16];

	public Matrix42() {

		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = 0.0f;
		}
		values[15] = values[10] = values[5] = values[0] = 1.0f;
	}

	/**
	 * The values field is already a fresh 16-element array when the body runs, so the copy does
	 * not share the source array.
	 */
	private Matrix42(Matrix42 other) {
		this.set(other.values);
	}

	private Matrix42 setFrom(Matrix42 other) {
		return set(other.values);
	}

	public final Matrix42 set(float[] values) {
		System.arraycopy(values, 0, this.values, 0, this.values.length);
		return this;
	}

	/**
	 * Writes the translation entries, indices 12 to 14, into the given vector and returns it;
	 * whatever the vector held before is discarded.
	 */
	@Override
	public final <V extends Vector3Base<V>> V apply(V reference) {
		return reference.set(values[12], values[13], values[14]);
	}

	/**
	 * Reads indices i, i+4 and i+8, which in the layout toString prints are the first three
	 * entries of row i; i from 0 to 7 stays in bounds.
	 */
	public final <V extends Vector3Base<V>> V getColumn(int i, V reference) {
		return reference.set(values[i], values[i + 4], values[i + 8]);
	}

	/**
	 * Puts M times (x, y, z, 1) into the last column, which is the same as right-multiplying by a
	 * translation. Starting from the identity, translate(1, 2, 3) sets entries 12 to 15 to 1, 2, 3
	 * and 1.
	 */
	public final Matrix42 translate(float xDelta, float yDelta, float zDelta) {
		TEMP.setFrom(this);
		values[12] = TEMP.values[0] * xDelta + TEMP.values[4] * yDelta + TEMP.values[8] * zDelta + TEMP.values[12];
		values[13] = TEMP.values[1] * xDelta + TEMP.values[5] * yDelta + TEMP.values[9] * zDelta + TEMP.values[13];
		values[14] = TEMP.values[2] * xDelta + TEMP.values[6] * yDelta + TEMP.values[10] * zDelta + TEMP.values[14];
		values[15] = TEMP.values[3] * xDelta + TEMP.values[7] * yDelta + TEMP.values[11] * zDelta + TEMP.values[15];
		return this;
	}

	/**
	 * Builds the rotation matrix of the quaternion, then multiplies this matrix by it.
	 */
	public final Matrix42 rotate(Quaternion2 quaternion) {
		// Standard quaternion-to-matrix formula, which yields a pure rotation for a unit-length
		// quaternion. For example, (0, 0, √½, √½), a quarter turn about z, gives zz = 1 and wz =
		// 1, so entries 0 and 5 become 0, entry 4 becomes -1 and entry 1 becomes 1.
		final Matrix42 a = TEMP;
		float x = quaternion.x;
		float y = quaternion.y;
		float z = quaternion.z;
		float w = quaternion.w;
		float xs = 2.0f * x;
		float ys = 2.0f * y;
		float zs = 2.0f * z;
		float wx = w * xs;
		float wy = w * ys;
		float wz = w * zs;
		float xx = xs * x;
		float xy = x * ys;
		float xz = x * zs;
		float yy = ys * y;
		float yz = y * zs;
		float zz = z * zs;
		a.values[0] = 1.0f - (yy + zz);
		a.values[4] = xy - wz;
		a.values[8] = xz + wy;
		a.values[12] = 0;
		a.values[1] = xy + wz;
		a.values[5] = 1.0f - (zz + xx);
		a.values[9] = yz - wx;
		a.values[13] = 0;
		a.values[2] = xz - wy;
		a.values[6] = yz + wx;
		a.values[10] = 1.0f - (xx + yy);
		a.values[14] = 0;
		a.values[3] = 0;
		a.values[7] = 0;
		a.values[11] = 0;
		a.values[15] = 1;

		// The rotation is copied out of TEMP because the next line overwrites TEMP with this
		// matrix's old values.
		Matrix42 rotation = new Matrix42(a);
		TEMP.setFrom(this);
		values[0] = TEMP.values[0] * rotation.values[0] + TEMP.values[4] * rotation.values[1]
				+ TEMP.values[8] * rotation.values[2] + TEMP.values[12] * rotation.values[3];
		values[4] = TEMP.values[0] * rotation.values[4] + TEMP.values[4] * rotation.values[5]
				+ TEMP.values[8] * rotation.values[6] + TEMP.values[12] * rotation.values[7];
		values[8] = TEMP.values[0] * rotation.values[8] + TEMP.values[4] * rotation.values[9]
				+ TEMP.values[8] * rotation.values[10] + TEMP.values[12] * rotation.values[11];
		values[12] = TEMP.values[0] * rotation.values[12] + TEMP.values[4] * rotation.values[13]
				+ TEMP.values[8] * rotation.values[14] + TEMP.values[12] * rotation.values[15];

		values[1] = TEMP.values[1] * rotation.values[0] + TEMP.values[5] * rotation.values[1]
				+ TEMP.values[9] * rotation.values[2] + TEMP.values[13] * rotation.values[3];
		values[5] = TEMP.values[1] * rotation.values[4] + TEMP.values[5] * rotation.values[5]
				+ TEMP.values[9] * rotation.values[6] + TEMP.values[13] * rotation.values[7];
		values[9] = TEMP.values[1] * rotation.values[8] + TEMP.values[5] * rotation.values[9]
				+ TEMP.values[9] * rotation.values[10] + TEMP.values[13] * rotation.values[11];
		values[13] = TEMP.values[1] * rotation.values[12] + TEMP.values[5] * rotation.values[13]
				+ TEMP.values[9] * rotation.values[14] + TEMP.values[13] * rotation.values[15];

		values[2] = TEMP.values[2] * rotation.values[0] + TEMP.values[6] * rotation.values[1]
				+ TEMP.values[10] * rotation.values[2] + TEMP.values[14] * rotation.values[3];
		values[6] = TEMP.values[2] * rotation.values[4] + TEMP.values[6] * rotation.values[5]
				+ TEMP.values[10] * rotation.values[6] + TEMP.values[14] * rotation.values[7];
		values[10] = TEMP.values[2] * rotation.values[8] + TEMP.values[6] * rotation.values[9]
				+ TEMP.values[10] * rotation.values[10] + TEMP.values[14] * rotation.values[11];
		values[14] = TEMP.values[2] * rotation.values[12] + TEMP.values[6] * rotation.values[13]
				+ TEMP.values[10] * rotation.values[14] + TEMP.values[14] * rotation.values[15];

		values[3] = TEMP.values[3] * rotation.values[0] + TEMP.values[7] * rotation.values[1]
				+ TEMP.values[11] * rotation.values[2] + TEMP.values[15] * rotation.values[3];
		values[7] = TEMP.values[3] * rotation.values[4] + TEMP.values[7] * rotation.values[5]
				+ TEMP.values[11] * rotation.values[6] + TEMP.values[15] * rotation.values[7];
		values[11] = TEMP.values[3] * rotation.values[8] + TEMP.values[7] * rotation.values[9]
				+ TEMP.values[11] * rotation.values[10] + TEMP.values[15] * rotation.values[11];
		values[15] = TEMP.values[3] * rotation.values[12] + TEMP.values[7] * rotation.values[13]
				+ TEMP.values[11] * rotation.values[14] + TEMP.values[15] * rotation.values[15];
		return this;
	}

	/**
	 * Multiplies the first three columns by x, y and z, which equals right-multiplying by a
	 * diagonal scale; the translation column is left unchanged.
	 */
	public final Matrix42 scale(float x, float y, float z) {
		TEMP.setFrom(this);
		values[0] = TEMP.values[0] * x;
		values[4] = TEMP.values[4] * y;
		values[8] = TEMP.values[8] * z;

		values[1] = TEMP.values[1] * x;
		values[5] = TEMP.values[5] * y;
		values[9] = TEMP.values[9] * z;

		values[2] = TEMP.values[2] * x;
		values[6] = TEMP.values[6] * y;
		values[10] = TEMP.values[10] * z;

		values[3] = TEMP.values[3] * x;
		values[7] = TEMP.values[7] * y;
		values[11] = TEMP.values[11] * z;
		return this;
	}

	/**
	 * Prints one bracketed row per line, stepping through the column-major array with a stride of
	 * 4.
	 */
	@Override
	public final String toString() {
		return "[" + values[0] + ";" + values[4] + ";" + values[8] + ";" + values[12] + "]\n" + "[" + values[1] + ";"
				+ values[5] + ";" + values[9] + ";" + values[13] + "]\n" + "[" + values[2] + ";" + values[6] + ";"
				+ values[10] + ";" + values[14] + "]\n" + "[" + values[3] + ";" + values[7] + ";" + values[11] + ";"
				+ values[15] + "]\n";
	}
}
