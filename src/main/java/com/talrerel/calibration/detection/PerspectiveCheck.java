package com.talrerel.calibration.detection;

import com.talrerel.geometry.Point3D;

final class PerspectiveCheck {

	// : Test

	/** test whether the corner array denotes an ambiguous deformation. */
	public static boolean isAmbiguous(Point3D[] corners) {
		if (corners == null) {
			return true; // NULL is ambiguous
		}
		// Only a quadrilateral is tested; any other count counts as ambiguous.
		if (corners.length != 4) {
			return true; // !=4 is ambiguous
		}
		double[] dist = new double[corners.length];
		double min = Double.MAX_VALUE;
		int i = 0;
		for (Point3D A : corners) {
			Point3D B = corners[(i + 1) % corners.length];
			double d = A.distanceTo(B);
			dist[i] = d;
			// keep the smallest side
			if (d < min) {
				min = d;
			}
			i += 1;
		}
		// A side within 20% of the shortest passes, e.g. with a shortest side of 100, sides under
		// 120 pass.
		double error = (0.2 * min);
		// test all the sides : accept 0.2 max error
		int count = 0;
		i = 0;
		for (double l : dist) {
			if (PageDetector.getInstance().debug) {
				System.out.println("L[" + i + "] = " + l);
			}
			if (Math.abs(l - min) < error) {
				count += 1;
			}
			i += 1;
		}
		// True only when all four sides are nearly equal, i.e. a near-square whose orientation
		// cannot be told apart.
		return (count == 4);
	}

}
