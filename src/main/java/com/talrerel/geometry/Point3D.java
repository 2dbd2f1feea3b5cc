/*
 * Mutable float point or vector whose arithmetic methods change the receiver in place and return
 * it, so calls chain; dot and distanceTo leave it unchanged.
 */
package com.talrerel.geometry;

public class Point3D {
	public float x, y, z;

	/**
	 * Zero point that reports isNull as true, so toString marks it; its coordinates remain
	 * publicly mutable like any other point.
	 */
	public static final class NullPoint extends Point3D {
		public NullPoint() {
			super(0.0F, 0.0F, 0.0F);
		}

		@Override
		public final boolean isNull() {
			return true;
		}
	}

	public Point3D(float x, float y, float z) {
		super();
		this.set(x, y, z);
	}

	public Point3D(float x, float y) {
		this(x, y, 0);
	}

	public Point3D() {
		this(0, 0, 0);
	}

	public Point3D(Point3D p) {
		super();
		this.copyFrom(p);
	}

	public final float distanceTo(Point3D q) {
		return (float) Math.sqrt(Math.pow(q.x - x, 2) + Math.pow(q.y - y, 2)
				+ Math.pow(q.z - z, 2));
	}

	public final Point3D normalize() {
		// The 1e-8 term avoids dividing by zero: (0,0,0) stays zero, while (3,4,0) becomes about
		// (0.6,0.8,0).
		float l = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2))
				+ 1.0e-8F;
		x /= l;
		y /= l;
		z /= l;
		return this;
	}

	public final float dot(Point3D p) {
		return x * p.x + y * p.y + z * p.z;
	}

	public final Point3D subtract(Point3D p) {
		return set(x - p.x, y - p.y, z - p.z);
	}

	public final Point3D add(Point3D p) {
		return set(x + p.x, y + p.y, z + p.z);
	}

	public final Point3D div(float d) {
		return set(x / d, y / d, z / d);
	}

	/**
	 * Changes only x and y; z keeps its current value.
	 */
	public final Point3D setXY(float x, float y) {
		return this.set(x, y, this.z);
	}

	public final Point3D set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public final Point3D copyFrom(Point3D p) {
		return set(p.x, p.y, p.z);
	}

	@Override
	public String toString() {
		return String.format("[ Point ( %5f ; %5f ; %5f ) %s] ", x, y, z,
				isNull() ? "null " : "");
	}

	public boolean isNull() {
		return false;
	}

};
