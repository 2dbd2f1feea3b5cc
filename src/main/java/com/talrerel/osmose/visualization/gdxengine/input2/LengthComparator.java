/*
 * Comparator that casts both arguments to OrientedBox and sorts them longest first, by the length
 * of each box's extents vector.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;

import java.util.Comparator;

/**
 * Orders boxes by decreasing dimension length.
 */
final class LengthComparator implements Comparator {
	final ModelPlacer placer;

	LengthComparator(final ModelPlacer placer) {
		this.placer = placer;
	}

	@Override
	public final int compare(final Object o1, final Object o2) {
		// Extent lengths 5 and 3 give -1, so the longer box sorts first and equal lengths tie at
		// 0; an argument that is not an OrientedBox throws ClassCastException.
		if (((OrientedBox) o1).getExtents().len() > ((OrientedBox) o2).getExtents().len()) return -1;
		else if (((OrientedBox) o1).getExtents().len() < ((OrientedBox) o2).getExtents().len()) return 1;
		else return 0;
	}
}
