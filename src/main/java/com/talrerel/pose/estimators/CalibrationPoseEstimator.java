package com.talrerel.pose.estimators;

import b.b.d.j;
import b.b.d.m;
import b.f.e.f_2;
import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.calibration.detection.Pose;
import com.talrerel.vision.pose.estimator.PnpRansacEstimator;
import com.talrerel.exception.DetectionFailedException;
import com.talrerel.geometry.Point3D;

import e.e.e.e_2;
import e.e.e.h_2;

import java.util.ArrayList;
import java.util.List;

import org.ejml.b.i_2;
import org.ejml.ops.CommonOps;

public final class CalibrationPoseEstimator
extends PoseEstimator
{
    private h_2 solver;    
    private double[] translation;
    private double[][] rotationArray;
    private i_2 rotation;
    
    private m worldToPixel;
    private Point3D upConstraint;
    
    private Pose axes;
    
    private b.f.a.c_2 calibration;
    
    private List<e.e.e.b_2> observedPoints;
    private List<e_2> worldPoints;
    private List<f_2> correspondences;
    
    private e.e.f.b_2 pose;

    private com.talrerel.vision.calibration.detection.pose.estimator.PoseEstimator poseSolver;
    
    public CalibrationPoseEstimator()
    {
        reset();
    }
    
    @Override
    public final void reset()
    {
        super.reset();
        observedPoints  = new ArrayList<e.e.e.b_2>();
        worldPoints     = new ArrayList<e_2>();
        correspondences = new ArrayList<f_2>();
        axes            = new Pose();
        poseSolver = new PnpRansacEstimator();
        upConstraint = null;
        
        translation = null;
        rotationArray = null;
    }
    
    @Override
    public final void estimate(Point3D[] iCorners, Point3D[] wCorners)
    {
        
        // Each image point must pair with the world point at the same index.
        if ( iCorners.length != wCorners.length )
        {
            throw new IllegalArgumentException( "calibrate : the lists of point must have the same size" );
        }
        for (Point3D cornerImage: iCorners)
        {
            if (cornerImage == null)
            {
                throw new NullPointerException( "estimateCameraPose: cornersImage points must not be null !" );
            }
        }
        for (Point3D cornerWorld: wCorners)
        {
            if (cornerWorld == null)
            {
                throw new NullPointerException( "estimateCameraPose: cornersWorld points must not be null !" );
            }
        }
        
        // Set calibration
        final Point3D position  = getPosition();
        final Point3D imageSize = getImageSize();
        final Point3D imageCenter = getImageCenter();
        // Intrinsics are built from the position field as the first two values, a zero third
        // value, the image center, and the image size.
        calibration = new b.f.a.c_2(position.x, 
                position.y, 
                0,
                imageCenter.x,
                imageCenter.y,
                (int) imageSize.x, 
                (int) imageSize.y);
        // Give the intrinsic parameters to the pose solver.
        poseSolver.setIntrinsic2(calibration);
        
        // The lists are reused across calls and cleared so that earlier correspondences do not
        // leak in. release() sets them to null, so reset() is required before estimating again.
        observedPoints.clear();
        worldPoints.clear();
        
        for ( int i = 0; i < iCorners.length; i++)
        {
            final Point3D iCorner = iCorners[i];
            // Get the distort instance

            final b.f.c.i_2 distort = b.b.a.i_2.transformPoint( calibration ).undistort_F64(true, false);
            
            // Undistorts the image coordinates.
            final e.e.e.b_2 obsPoint = new e.e.e.b_2();
            distort.compute( iCorner.x, iCorner.y, obsPoint );

            // Create the observation
            final Point3D undistortedCorner = new Point3D((float) obsPoint.a, 
                                                           (float) obsPoint.b);
            observedPoints.add(new e.e.e.b_2(undistortedCorner.x, 
                                              undistortedCorner.y ));
            
            final Point3D world = wCorners[i];
            worldPoints.add(new e_2(world.x, world.y, world.z));
        }
       correspondences.clear();
       // Creates a list of correspondences between the 2D and 3D points
       for ( int i = 0; i < observedPoints.size(); i++ )
       { 
           final e.e.e.b_2 pp = observedPoints.get(i);
           
           final e_2 cp = worldPoints.get(i);
        
           correspondences.add( new f_2(pp, cp) );
       }
       
       pose = poseSolver.estimate(correspondences);
       rotation = pose.a;
       
       // The correction is applied only while a constraint is set. reset() clears it, but
       // setConstraint has no other path to unset it.
       if(upConstraint != null)
       {
           if (PageDetector.getInstance().debug) System.out.println("#--- Using up constraint: " + upConstraint);
           // Rotate by PI around the Z axis.
           final org.ejml.e.b_2 flip = new org.ejml.e.b_2(3, 
                   new double[] {(double) Math.cos(Math.PI), (double) -Math.sin(Math.PI), 0,
                                 (double) Math.sin(Math.PI), (double) Math.cos(Math.PI), 0,
                                 0, 0, 1});
           final org.ejml.e.b_2 upvec = (org.ejml.e.b_2) flip.a(new org.ejml.e.b_2(1, 
                   new double[] {(double) upConstraint.x,
                                 (double) upConstraint.y,
                                 (double) upConstraint.z}));
           final e.e.f.b_2 poseCopy = new e.e.f.b_2();
           // The pose is copied so that reading its rotation does not alias the solver result.
           poseCopy.a(pose);
           final i_2 poseRotation = poseCopy.a;
           final org.ejml.e.b_2 rinv = (org.ejml.e.b_2)(new org.ejml.e.b_2(poseRotation).b());
          
           final org.ejml.e.b_2 upworld = (org.ejml.e.b_2) rinv.a(upvec);
           final Point3D vupwrld = new Point3D((float) upworld.b(0),
                                               (float) upworld.b(1),
                                               (float) upworld.b(2));
           if (PageDetector.getInstance().debug) System.out.println("#--- Up constraint [ " + "world ] = " + vupwrld);
           
           final Point3D vup = new Point3D((float) upworld.b(0),
                                           (float) upworld.b(1),
                                           (float) upworld.b(2));
           
           vup.normalize();
           
           PageDetector.getInstance();
           
           // Both angles divide by vup.y, so a zero y component gives an infinite ratio. atan then
           // returns ±PI/2, or NaN when the numerator is also zero.
           final float thetaZ = -(float) Math.atan(vup.z / vup.y);
           final float thetaX = (float) Math.atan(vup.x / vup.y);
           
           if (PageDetector.getInstance().debug)
           {
               System.out.println("#--- thetaX = " + thetaX);
               System.out.println("#--- thetaZ = " + thetaZ);
           }

           final org.ejml.e.b_2 dr1 = new org.ejml.e.b_2(rotation);
           final org.ejml.e.b_2 mx  = new org.ejml.e.b_2(3, new double[] {(double) Math.cos(thetaX), (double) -Math.sin(thetaX), 0,
                                                               (double) Math.sin(thetaX), (double) Math.cos(thetaX), 0,
                                                                                       0,                         0, 1});
           final org.ejml.e.b_2 dr2 = (org.ejml.e.b_2) mx.a(dr1);          
           final org.ejml.e.b_2 mz = new org.ejml.e.b_2(3, new double[] {1, 0, 0,
                                                               0, (double) Math.cos(thetaZ), (double) -Math.sin(thetaZ),
                                                               0, (double) Math.sin(thetaZ), (double) Math.cos(thetaZ)});
           final org.ejml.e.b_2 dr  = (org.ejml.e.b_2) mz.a(dr2);
           
           // Only rotation is corrected; pose itself is unchanged, so worldToPixel below still
           // uses the uncorrected rotation.
           rotation = dr.a();
       }
       
       
       rotationArray = new double[][]{
                    {rotation.a(0, 0), rotation.a(0, 1), rotation.a(0, 2)},
                    {rotation.a(1, 0), rotation.a(1, 1), rotation.a(1, 2)},
                    {rotation.a(2, 0), rotation.a(2, 1), rotation.a(2, 2)}
               };
       solver = pose.b;

       translation = new double[]
       {
               solver.a,
               solver.b,
               solver.c
       };
       
       // Extract camera center from rotation and translation
       final i_2 rt     = rotation.g();
       final i_2 result      = new i_2( 3, 1 );
       final i_2 translationM = new i_2( 3, 1 );
       // The result is -Rᵀ·t, which is the camera center in world coordinates.
       CommonOps.transpose(rt);
       CommonOps.changeSign( rt );
       translationM.a(0, solver.a);
       translationM.a(1, solver.b);
       translationM.a(2, solver.c);
       CommonOps.mult( rt, translationM, result );
       
       final Point3D cameraCenter = new Point3D((float) result.b[0],
                                                (float) result.b[1],
                                                (float) result.b[2]);
        
       axes.origin.copyFrom(cameraCenter);
       // yAxis is taken from rotation row 2, and xAxis from the negated row 1.
       axes.yAxis.copyFrom(new Point3D((float) rotation.a(2, 0), 
                                       (float) rotation.a(2, 1), 
                                       (float) rotation.a(2, 2)));
       axes.xAxis.copyFrom(new Point3D( (float) -rotation.a(1, 0), 
                                        (float) -rotation.a(1, 1), 
                                        (float) -rotation.a(1, 2)));
        // project() throws until the first estimate has reached this line.
        worldToPixel = j.createWorldToPixel(calibration, pose);
    }
    
    @Override
    public final Point3D project(Point3D wPoint)
    {
        final float x = wPoint.x;
        final float y = wPoint.y;
        final float z = wPoint.z;
        if ( worldToPixel == null )
        {
            throw new DetectionFailedException();
        }
        
        final e.e.e.b_2 mp = worldToPixel.transform(new e_2( x, y, z ));
        
        // A point that does not project returns a NullPoint instead of null.
        if(mp == null) return new Point3D.NullPoint();
        
        return new Point3D((float) mp.a, (float) mp.b);
    }

	@Override
	public final void setConstraint(Point3D v)
    {
		if (PageDetector.getInstance().debug) System.out.println("#--- Setting up constraint : " + v.toString());
	    upConstraint = v;
    }
	
	@Override
	public final void release()
	{
        // After release, estimate fails on the null lists until reset() is called. The axes object
        // is kept.
        pose = null;
        
        calibration = null;
        
        if (observedPoints != null) observedPoints.clear();
        observedPoints = null;
        
        if (worldPoints != null) worldPoints.clear();
        worldPoints = null;
        
        if (correspondences != null) correspondences.clear();
        correspondences = null;
        
        worldToPixel = null;
        rotationArray = null;
        translation = null;
        solver = null;
	}
	
	@Override
	public final Pose getResult()
    {
	    return axes;
    }
}
