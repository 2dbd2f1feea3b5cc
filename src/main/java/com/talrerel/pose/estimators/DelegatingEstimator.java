/*
 * Wraps another PoseEstimator and forwards every call to it, so subclasses can change one step
 * while the delegate holds the intrinsics, state and result.
 */
package com.talrerel.pose.estimators;

import com.talrerel.calibration.detection.Pose;
import com.talrerel.geometry.Point3D;

public class DelegatingEstimator
extends PoseEstimator
{
	/**
	 * Package-private so subclasses in this package call the wrapped estimator directly.
	 */
	PoseEstimator delegate;
	
	public DelegatingEstimator(PoseEstimator delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public final void reset()
	{
	    delegate.reset();
	}
	
	@Override
	public final Pose getResult()
    {
	    return delegate.getResult();
    }
	
	@Override 
	public final void setPosition(float x, float y)
	{
	    // Forwarded, so this wrapper's own inherited position, size and center stay unused.
	    delegate.setPosition(x, y);
	}
	
	@Override
	protected final Point3D getPosition()
    {
	    return delegate.getPosition();
    }
	
	@Override
	public final void setImageSize(int width, int height)
	{
		delegate.setImageSize(width, height);
	}

	@Override
	protected final Point3D getImageSize()
    {
	    return delegate.getImageSize();
    }
	
	@Override
	protected final Point3D getImageCenter()
    {
	    return delegate.getImageCenter();
    }
	
	@Override 
	public final Point3D project(Point3D worldPoint)
	{
		return delegate.project(worldPoint);
	}

	@Override
	public final void setConstraint(Point3D v)
    {
	    delegate.setConstraint(v);
    }
	
	/**
	 * release and estimate stay overridable for subclasses that keep extra state or change how
	 * estimation runs.
	 */
	@Override
	public void release()
    {
	    delegate.release();
    }

	@Override
	public void estimate(Point3D[] iCorners, Point3D[] wCorners)
	{
	    delegate.estimate(iCorners, wCorners);
	}
}
