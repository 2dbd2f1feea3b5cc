/*
 * Base for pose estimators: keeps the camera position, image size and derived center, with no-op
 * defaults for the optional steps.
 */
package com.talrerel.pose.estimators;

import com.talrerel.calibration.detection.Pose;
import com.talrerel.geometry.Point3D;

public abstract class PoseEstimator
{
	private final Point3D position    = new Point3D();
	private final Point3D imageSize   = new Point3D();
	private final Point3D imageCenter = new Point3D();
	
	public void setPosition(float x, float y)
    {
	    position.setXY(x, y);
    }
	
	protected Point3D getPosition()
    {
	    return position;
    }
	
	public void setImageSize(int width, int height)
    {
		imageSize.setXY(width, height);
		// The center is half the size, so 640x480 gives (320, 240); the getters return these live
		// objects, not copies.
		imageCenter.setXY(width*0.5f, height*0.5f);
    }
	
	protected Point3D getImageSize()
    {
	    return imageSize;
    }
	
	protected Point3D getImageCenter()
    {
	    return imageCenter;
    }
	
	public Point3D project(Point3D worldPoint)
	{
		// The default has no projection and returns null.
		return null;
	}

	public void reset() { }

	public void setConstraint(Point3D v) { }
	
	public abstract void estimate(Point3D[] iCorners, Point3D[] wCorners);

	public abstract Pose getResult();

	public void release() { }
}
