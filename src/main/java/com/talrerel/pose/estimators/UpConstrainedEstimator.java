/*
 * Sets an up vector on the wrapped estimator before each estimate; a fresh copy is passed each
 * time, and the delegate keeps it afterwards.
 */
package com.talrerel.pose.estimators;

import com.talrerel.geometry.Point3D;

public final class UpConstrainedEstimator
extends DelegatingEstimator
{
    private final Point3D upVector;
    
    public UpConstrainedEstimator(PoseEstimator wrapped, Point3D upVector)
    {
    	super(wrapped);
    	this.upVector = upVector;
	}
    
    @Override
    public final void estimate(Point3D[] iCorners, Point3D[] wCorners)
    {
    	PoseEstimator estimator = delegate;
    	estimator.setConstraint(new Point3D(upVector.x, upVector.y, upVector.z));
		estimator.estimate(iCorners, wCorners);
    }
}
