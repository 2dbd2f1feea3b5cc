package com.talrerel.pose.points;

import com.talrerel.geometry.Point3D;

/**
 * Moves each point away from the centroid of the points by the given amount.
 */
public final class PointScaler
{
    /**
     * Shifts each point by ratio units along the direction from the centroid, in x and y only; z
     * is left unchanged. An empty array divides by zero, so the centroid becomes NaN.
     */
    public static void scale (Point3D[] points, int ratio)
    {
        float centerX = 0;
        float centerY = 0;
        
        for (Point3D pt : points)
        {
            centerX += pt.x;
            centerY += pt.y;
        }
        centerX /= points.length;
        centerY /= points.length;
        
        for (Point3D pt : points)
        {
            Point3D dir = new Point3D(pt.x - centerX,
                                      pt.y - centerY)
            .normalize();
            pt.x += dir.x*ratio;
            pt.y += dir.y*ratio;
        }
    }
}
