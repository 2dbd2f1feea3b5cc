package com.talrerel.pose;

import com.talrerel.calibration.CameraParameters;
import com.talrerel.geometry.Point3D;
import com.talrerel.pose.estimators.CalibrationPoseEstimator;
import com.talrerel.pose.estimators.PoseEstimator;

/**
 * Holds the pose estimators and the state used while estimating the camera pose.
 */
public final class CameraPoseState
{
    //
    // Fields
    //
    
    public CameraParameters config;
    /**
     * These three points are only ever null here; reset() does not touch them.
     */
    public Point3D startPoint = null;
    public Point3D endPoint = null;
    public Point3D anchorPoint = null;
    
    // Is this object being used.
    public boolean active = true;
    
    public PoseEstimator estimator, defaultEstimator;
    
    
    
    public int frameCount;
    
    
    public Point3D[] corners;
    
    //
    // Constructor
    //
    
    public CameraPoseState()
    {
        reset();
    }
    
    /**
     * Replaces config and both estimators with fresh instances. After this, estimator and
     * defaultEstimator are the same object.
     */
    public final void reset()
    {
        frameCount = 0;
        config = new CameraParameters();
        
        // Any wrapper that was assigned to estimator is discarded here.
        estimator = defaultEstimator = new CalibrationPoseEstimator();
        defaultEstimator.reset();
    }
}
