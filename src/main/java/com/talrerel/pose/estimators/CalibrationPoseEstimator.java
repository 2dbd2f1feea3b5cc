/*
 * Estimates a camera pose from matched image and world corners with a PnP RANSAC solver,
 * optionally re-tilts the rotation toward an up vector, and exposes the result as a camera-centred
 * axis frame plus a world-to-pixel projector. estimate builds pinhole intrinsics from the
 * inherited position, image size and image center, undistorts each image corner, pairs it with its
 * world corner and solves. project reuses the worldToPixel transform that estimate leaves behind,
 * so estimate must run before project. setConstraint stores an up vector that every later estimate
 * applies until reset, and release drops the working lists, so reset is needed before the next
 * estimate.
 */
package com.talrerel.pose.estimators;

import boofcv.alg.distort.LensDistortionOps;
import boofcv.alg.geo.PerspectiveOps;
import boofcv.alg.geo.WorldToCameraToPixel;
import boofcv.struct.calib.CameraPinholeRadial;
import boofcv.struct.distort.Point2Transform2_F64;
import boofcv.struct.geo.Point2D3D;
import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.calibration.detection.Pose;
import com.talrerel.vision.pose.estimator.PnpRansacEstimator;
import com.talrerel.exception.DetectionFailedException;
import com.talrerel.geometry.Point3D;

import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point3D_F64;
import georegression.struct.point.Vector3D_F64;
import georegression.struct.se.Se3_F64;

import java.util.ArrayList;
import java.util.List;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;
import org.ejml.simple.SimpleMatrix;

public final class CalibrationPoseEstimator
extends PoseEstimator
{
    /**
     * Holds pose.T after the last estimate; its components are copied into translation and used
     * for the camera centre.
     */
    private Vector3D_F64 solver;    
    private double[] translation;
    /**
     * Row-major 3x3 copy of the final rotation, filled at the end of each estimate.
     */
    private double[][] rotationArray;
    /**
     * The rotation used for the result: pose.R itself when no up constraint is set, otherwise a
     * new adjusted matrix.
     */
    private DenseMatrix64F rotation;
    
    /**
     * Built from calibration and the solver's pose at the end of estimate; null until then and
     * after release, which makes project throw.
     */
    private WorldToCameraToPixel worldToPixel;
    /**
     * Up vector given through setConstraint; while null the solver's rotation is used as is.
     */
    private Point3D upConstraint;
    
    /**
     * Result frame returned by getResult and updated in place by each estimate, so references
     * handed out earlier see the new values.
     */
    private Pose axes;
    
    private CameraPinholeRadial calibration;
    
    private List<Point2D_F64> observedPoints;
    private List<Point3D_F64> worldPoints;
    private List<Point2D3D> correspondences;
    
    private Se3_F64 pose;

    private com.talrerel.vision.pose.estimator.PoseEstimator poseSolver;
    
    public CalibrationPoseEstimator()
    {
        reset();
    }
    
    @Override
    public final void reset()
    {
        super.reset();
        // Fresh lists, result frame and solver; release sets these lists to null, so reset must
        // run before estimate is called again.
        observedPoints  = new ArrayList<Point2D_F64>();
        worldPoints     = new ArrayList<Point3D_F64>();
        correspondences = new ArrayList<Point2D3D>();
        axes            = new Pose();
        poseSolver = new PnpRansacEstimator();
        // Clearing the constraint here means a constraint set before reset does not carry over.
        upConstraint = null;
        
        translation = null;
        rotationArray = null;
    }
    
    @Override
    public final void estimate(Point3D[] iCorners, Point3D[] wCorners)
    {
        
        // Different lengths or any null entry fail here, before the intrinsics or the point lists
        // change.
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
        // In BoofCV's argument order the position's x and y become the focal lengths fx and fy,
        // skew is 0 and the principal point is the image center; the sizes are truncated to int.
        calibration = new CameraPinholeRadial(position.x, 
                position.y, 
                0,
                imageCenter.x,
                imageCenter.y,
                (int) imageSize.x, 
                (int) imageSize.y);
        // Give the intrinsic parameters to the pose solver.
        poseSolver.setIntrinsic(calibration);
        
        // Cleared on each call so only the current corners are solved.
        observedPoints.clear();
        worldPoints.clear();
        
        for ( int i = 0; i < iCorners.length; i++)
        {
            final Point3D iCorner = iCorners[i];
            // Get the distort instance

            final Point2Transform2_F64 distort = LensDistortionOps.transformPoint( calibration ).undistort_F64(true, false);
            
            // Undistorts the image coordinates.
            final Point2D_F64 obsPoint = new Point2D_F64();
            // With undistort_F64(true, false) the corner is read in pixels and written as
            // normalized image coordinates, the form passed to the PnP solver; the values pass
            // through float in Point3D before being stored.
            distort.compute( iCorner.x, iCorner.y, obsPoint );

            // Create the observation
            final Point3D undistortedCorner = new Point3D((float) obsPoint.x, 
                                                           (float) obsPoint.y);
            observedPoints.add(new Point2D_F64(undistortedCorner.x, 
                                              undistortedCorner.y ));
            
            final Point3D world = wCorners[i];
            // World corner i is stored at the same index as image corner i, which the pairing loop
            // below relies on.
            worldPoints.add(new Point3D_F64(world.x, world.y, world.z));
        }
       correspondences.clear();
       // Creates a list of correspondences between the 2D and 3D points
       for ( int i = 0; i < observedPoints.size(); i++ )
       { 
           final Point2D_F64 pp = observedPoints.get(i);
           
           final Point3D_F64 cp = worldPoints.get(i);
        
           correspondences.add( new Point2D3D(pp, cp) );
       }
       
       // The solver returns a world-to-camera transform; rotation starts as a reference to its R,
       // so without an up constraint both name the same matrix.
       pose = poseSolver.estimate(correspondences);
       rotation = pose.R;
       
       if(upConstraint != null)
       {
           if (PageDetector.getInstance().debug) System.out.println("#--- Using up constraint: " + upConstraint);
           // Rotate by PI around the Z axis.
           final SimpleMatrix flip = new SimpleMatrix(3, 3, true, 
                   new double[] {Math.cos(Math.PI), -Math.sin(Math.PI), 0,
                                 Math.sin(Math.PI), Math.cos(Math.PI), 0,
                                 0, 0, 1});
           // flip is a half-turn about Z, mapping (x, y, z) to about (-x, -y, z); an up constraint
           // of (0, 1, 0) becomes (0, -1, 0) up to the tiny sin(PI) residue.
           final SimpleMatrix upvec = flip.mult(new SimpleMatrix(3, 1, true, 
                   new double[] {(double) upConstraint.x,
                                 (double) upConstraint.y,
                                 (double) upConstraint.z}));
           final Se3_F64 poseCopy = new Se3_F64();
           poseCopy.set(pose);
           final DenseMatrix64F poseRotation = poseCopy.R;
           // Inverting the rotation of a copy of the pose takes the flipped vector from camera
           // axes into world axes without altering pose.
           final SimpleMatrix rinv = new SimpleMatrix(poseRotation).invert();
          
           final SimpleMatrix upworld = rinv.mult(upvec);
           final Point3D vupwrld = new Point3D((float) upworld.get(0),
                                               (float) upworld.get(1),
                                               (float) upworld.get(2));
           if (PageDetector.getInstance().debug) System.out.println("#--- Up constraint [ " + "world ] = " + vupwrld);
           
           final Point3D vup = new Point3D((float) upworld.get(0),
                                           (float) upworld.get(1),
                                           (float) upworld.get(2));
           
           vup.normalize();
           
           PageDetector.getInstance();
           
           // The tilt angles come from the normalized vector: for (0.6, 0.8, 0) thetaX is
           // atan(0.75), about 0.64, and thetaZ is 0. A y component of 0 makes the ratios infinite
           // or NaN.
           final float thetaZ = -(float) Math.atan(vup.z / vup.y);
           final float thetaX = (float) Math.atan(vup.x / vup.y);
           
           if (PageDetector.getInstance().debug)
           {
               System.out.println("#--- thetaX = " + thetaX);
               System.out.println("#--- thetaZ = " + thetaZ);
           }

           final SimpleMatrix dr1 = new SimpleMatrix(rotation);
           // mx turns in the x-y plane by thetaX and is applied first; mz then turns in the y-z
           // plane by thetaZ, and the product replaces rotation while pose.R stays as the solver
           // left it.
           final SimpleMatrix mx  = new SimpleMatrix(3, 3, true, new double[] {Math.cos(thetaX), -Math.sin(thetaX), 0,
                                                               Math.sin(thetaX), Math.cos(thetaX), 0,
                                                                                       0,                         0, 1});
           final SimpleMatrix dr2 = mx.mult(dr1);          
           final SimpleMatrix mz = new SimpleMatrix(3, 3, true, new double[] {1, 0, 0,
                                                               0, Math.cos(thetaZ), -Math.sin(thetaZ),
                                                               0, Math.sin(thetaZ), Math.cos(thetaZ)});
           final SimpleMatrix dr  = mz.mult(dr2);
           
           rotation = dr.getMatrix();
       }
       
       
       rotationArray = new double[][]{
                    {rotation.get(0, 0), rotation.get(0, 1), rotation.get(0, 2)},
                    {rotation.get(1, 0), rotation.get(1, 1), rotation.get(1, 2)},
                    {rotation.get(2, 0), rotation.get(2, 1), rotation.get(2, 2)}
               };
       solver = pose.T;

       translation = new double[]
       {
               solver.x,
               solver.y,
               solver.z
       };
       
       // Extract camera center from rotation and translation
       final DenseMatrix64F rt     = rotation.copy();
       final DenseMatrix64F result      = new DenseMatrix64F( 3, 1 );
       final DenseMatrix64F translationM = new DenseMatrix64F( 3, 1 );
       // transpose and changeSign act in place, which is why rt is a copy of rotation; the product
       // is -R^T T, the camera centre in world coordinates. With R the identity and T = (0, 0, 5)
       // the centre is (0, 0, -5).
       CommonOps.transpose(rt);
       CommonOps.changeSign( rt );
       translationM.set(0, solver.x);
       translationM.set(1, solver.y);
       translationM.set(2, solver.z);
       CommonOps.mult( rt, translationM, result );
       
       final Point3D cameraCenter = new Point3D((float) result.data[0],
                                                (float) result.data[1],
                                                (float) result.data[2]);
        
       axes.origin.copyFrom(cameraCenter);
       // The frame's y axis is rotation's third row and its x axis the negated second row, so the
       // frame follows the adjusted rotation when an up constraint is set.
       axes.yAxis.copyFrom(new Point3D((float) rotation.get(2, 0), 
                                       (float) rotation.get(2, 1), 
                                       (float) rotation.get(2, 2)));
       axes.xAxis.copyFrom(new Point3D( (float) -rotation.get(1, 0), 
                                        (float) -rotation.get(1, 1), 
                                        (float) -rotation.get(1, 2)));
        // project therefore uses this call's calibration and the solver's pose.
        worldToPixel = PerspectiveOps.createWorldToPixel(calibration, pose);
    }
    
    @Override
    public final Point3D project(Point3D wPoint)
    {
        final float x = wPoint.x;
        final float y = wPoint.y;
        final float z = wPoint.z;
        // Null before the first estimate and again after release; both cases raise
        // DetectionFailedException.
        if ( worldToPixel == null )
        {
            throw new DetectionFailedException();
        }
        
        final Point2D_F64 mp = worldToPixel.transform(new Point3D_F64( x, y, z ));
        
        // When the transform yields no pixel the caller gets a NullPoint instead of null.
        if(mp == null) return new Point3D.NullPoint();
        
        return new Point3D((float) mp.x, (float) mp.y);
    }

	@Override
	public final void setConstraint(Point3D v)
    {
		// The vector is kept by reference and applied on every later estimate until reset or
		// another call replaces it.
		if (PageDetector.getInstance().debug) System.out.println("#--- Setting up constraint : " + v.toString());
	    upConstraint = v;
    }
	
	@Override
	public final void release()
	{
        // The lists become null here, so estimate fails on them until reset rebuilds them; axes,
        // the solver and upConstraint are kept.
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
	    // The same object is returned on every call until reset replaces it.
	    return axes;
    }
}
