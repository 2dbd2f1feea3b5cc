package com.talrerel.pose.points;

import com.talrerel.geometry.Point3D;

/**
 * This class is in charge of rotating an array of points two places towards its end
 */
public final class ArrayRotator 
{
	
	public static void rotate(Point3D[] corners)
	{
		// Two single-step rotations, so index i moves to i+2 (mod length). With four corners,
		// [a,b,c,d] becomes [c,d,a,b].
		for(int loopcount = 0;loopcount < 2;loopcount++)
		{
			// An empty array throws ArrayIndexOutOfBoundsException here.
			Point3D lastValue = corners[corners.length - 1];
			for(int i = corners.length-1;i > 0;--i) corners[i] = corners[i-1];
			corners[0] = lastValue;
		}
	}
	
}
