/*
 * Holds a pose as origin and axis points, plus a 3x3 rotation matrix and a three-element
 * translation vector, all starting at zero.
 */
package com.talrerel.calibration.detection;

import com.talrerel.geometry.Point3D;

/** Pose points, rotation matrix and translation vector */
public final class Pose {
	public Point3D origin = new Point3D(0.0F, 0.0F, 0.0F);
	public Point3D xAxis = new Point3D(0.0F, 0.0F, 0.0F);
	public Point3D yAxis = new Point3D(0.0F, 0.0F, 0.0F);
	public double[][] rotation = {
			{0.0, 0.0, 0.0},
			{0.0, 0.0, 0.0},
			{0.0, 0.0, 0.0}
	};
	public double[] translation = {
			0.0,
			0.0,
			0.0
	};
}
