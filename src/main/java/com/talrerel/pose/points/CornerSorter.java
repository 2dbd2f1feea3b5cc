package com.talrerel.pose.points;

import com.talrerel.geometry.Point3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts a set of 2D points according to their angular position. 
 * The first point is the one with the biggest angle, then clockwise.
 *
 */
public final class CornerSorter
{
	/**
	 * Compute the centroid of the given corners.
	 * @param corners The list of points.
	 */
	private static Point3D centroid(Point3D[] corners)
	{
		float gx = 0.0f;
		float gy = 0.0f;
		for(int i = 0; i < corners.length; ++i) 
        {
			gx += corners[i].x;
			gy += corners[i].y;
		}
		// An empty array divides by zero here and gives a NaN centroid.
		gx /= corners.length;
		gy /= corners.length;
		return new Point3D(gx, gy);
	}

	/**
	 * Sorts the given list of points in clockwise order (so in counter clockwise
	 * order in half-sens because of the inverted y-axys) The first point is the one with the biggest angle.
	 * @param corners Array of point to sort.
	 */
	public static void sortCorners(Point3D[] corners)
	{
		final ArrayList<Point3D> vertices = new ArrayList<Point3D>();
		for(final Point3D corner : corners) vertices.add(corner);
		
		// Compute the centroid of the given corners.
		final Point3D g = centroid(corners);
		
		// Sort corners according to their angle.
		Collections.sort(vertices, new AngleComparator(g));
		
		// Compute the minimal euclidean rotation that keeps the angular order.
		float ddx = vertices.get(0).distanceTo(vertices.get(1));
		// Both distances are measured from the first sorted point, so at least four corners are
		// needed. Index 3 is its other neighbour in the cyclic order.
		float ddy = vertices.get(0).distanceTo(vertices.get(3));
		// When the edge to the next point is longer than the edge to the previous one, the order
		// is rotated by one. The output then always starts on the shorter side.
		if(ddx > ddy) 
		{
			corners[0] = vertices.get(3);
			corners[1] = vertices.get(0);
			corners[2] = vertices.get(1);
			corners[3] = vertices.get(2);
		}
		else for(int i = 0; i < 4; ++i) corners[i] = vertices.get(i);
	}
	
	/**
	 * Compares the angular position of two 2D points.
	 */
	private static final class AngleComparator 
	implements Comparator 
	{
		private Point3D center;
		
		/**
		 * Create a new angular comparator.
		 * @param center The center of the points which are going to be compared.
		 */
		public AngleComparator(Point3D center) 
		{
			this.center = center;
		}

		/**
		 * Compare the angular position of o1 and o2 with respect to the
		 * defined center.
		 * @param o1 The first point to compare. Must be of type Point3D.
		 * @param o2 The second point to compare. Must be of type Point3D.
		 */
		@Override
		public final int compare(Object o1, Object o2) 
		{
			Point3D b1 = (Point3D)o1;
			Point3D b2 = (Point3D)o2;
			
			// Points on the right half-plane (x at or right of the center) rank after points on
			// the left half-plane.
			if (b1.x - center.x >= 0 && b2.x - center.x < 0)
				return 1;
			if (b1.x - center.x < 0 && b2.x - center.x >= 0)
				return(-1);
			// Both points lie on the vertical through the center, so they are ordered by y alone.
			if (b1.x - center.x == 0 && b2.x - center.x == 0) 
			{
				if (b1.y - center.y >= 0 || b2.y - center.y >= 0)
					return b1.y > b2.y ? 1 : (-1);
				
				return(b2.y > b1.y ? 1 : (-1));
			}

			// Compute the cross product of vectors (center -> a) x (center -> b).
			int det = (int)((b1.x - center.x)*(b2.y - center.y) - (b2.x - center.x)*(b1.y - center.y));
			if(det < 0) return 1;
			if(det > 0) return(-1);

			// Points a and b are on the same line from the center.
			// Check which point is closer to the center.
			int d1 = (int)((b1.x - center.x)*(b1.x - center.x) + (b1.y - center.y)*(b1.y - center.y));
			int d2 = (int)((b2.x - center.x)*(b2.x - center.x) + (b2.y - center.y)*(b2.y - center.y));
			
			// This never returns 0, so two identical points compare unequal both ways. That breaks
			// the Comparator contract.
			return d1 > d2 ? 1 : (-1);
		}
	}
}
