package com.talrerel.calibration;

import com.talrerel.geometry.Point3D;

/**
 * Intrinsic camera parameters base on the simple pinhole camera model.
 */
public final class CameraParameters {
	/**
	 * The focal and sensor values are defaults; only x and y are used, and z stays 0.
	 */
	public Point3D focal = new Point3D(5.0F, 5.0F); // fx = fy = 5
	public Point3D sensorSize = new Point3D(7.0F, 7.0F); // sensor
															// width&height
	public Point3D imageResolution = new Point3D(); // image resolution in
													// pixels on sensor
	public Point3D imageSize = new Point3D();

	public final String toString() {
		// The resolution and size fields are truncated to int for display.
		return String
				.format("[ focal=(%f,%f), sensorSize=(%f,%f), imageResolutionSize=(%d,%d), imageSize=(%d,%d) ]"
						, focal.x, focal.y, sensorSize.x, sensorSize.y
						, ((int) imageResolution.x), ((int) imageResolution.y)
						, ((int) imageSize.x), ((int) imageSize.y));
	}
}
