/*
 * Refines one of four image corners so that the image projections of world vertical directions
 * point along the lines from a vanishing point to the corners. For each corner it runs the wrapped
 * estimator over a square grid of shifted positions, scores each pose and keeps the best position.
 * It then moves only the corner with the lowest score and runs the wrapped estimator once more,
 * leaving that as the final pose. The chosen corners are written into the array given at
 * construction.
 */
package com.talrerel.pose.estimators;

import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.geometry.Point3D;

public final class VerticalAlignmentEstimator
extends DelegatingEstimator
{
    private final Point3D vanishingPoint;
    private final int searchRange;
    /**
     * Caller-supplied output array, filled in place by estimate; replaced by a new array when
     * null.
     */
    private Point3D[] candidates;
    
    public VerticalAlignmentEstimator(PoseEstimator wrapped, 
                                      Point3D vanishingPoint,
                                      int searchRange,
                                      Point3D[] output)
    {
        super(wrapped);
        this.vanishingPoint = vanishingPoint;
        this.searchRange = searchRange;
        this.candidates = output;
    }

    @Override
    public final void estimate(Point3D[] iCorners, Point3D[] wCorners)
    {
        // Works on exactly four corners: indexes 0 to 3 are read from iCorners and wCorners, and
        // the delegate always receives four image corners.
        Point3D[] bestCandidates = new Point3D[4];
        float[] bestErrors = new float[4];
        
        final float maxError = 999999; // Something big.
        // Width of the Gaussian penalty below; being small, even a slight misalignment costs much.
        final float pixelOneRadius = 0.01f;
        
        final Point3D vp = vanishingPoint;
        
        // Cache the computation for the vertical lines.
        final Point3D[] uCache = new Point3D[]
                                 { 
            new Point3D(iCorners[0]).subtract(vp).normalize(),
            new Point3D(iCorners[1]).subtract(vp).normalize(),
            new Point3D(iCorners[2]).subtract(vp).normalize(),
            new Point3D(iCorners[3]).subtract(vp).normalize()
                                 };
        if (PageDetector.getInstance().debug)
        {
            PageDetector.getInstance().drainCache("verticals", (Object) uCache);
            System.out.println("#--- " + getClass().getSimpleName() + ": VP = " + vp.toString());
        }
        
        Point3D[] bestOffsets = new Point3D[]
                                       {
            new Point3D(),
            new Point3D(),
            new Point3D(),
            new Point3D()
                                       };
        
        PoseEstimator estimator = delegate;
        
        for (int corner = 0; corner < 4; corner++ )
        {
            // Set corners to input corners
            Point3D[] testCorners = new Point3D[4];
            // Each corner starts again from the input corners, so only one corner is moved at a
            // time.
            System.arraycopy(iCorners, 0, testCorners, 0, 4);
            
            
            Point3D theCorner = new Point3D(testCorners[corner]);
            
            // Integer halves: searchRange 4 or 5 both give offsets -2..2, that is 25 positions and
            // 25 delegate estimates per corner; 0 tries only the corner itself.
            int startOffset = -searchRange/2;
            int endOffset   =  searchRange/2;
            
            float bestError  = maxError;
            Point3D bestCoord = null;
            
            // Tries different points arround the corner
            for ( int offsetX = startOffset; offsetX <= endOffset; offsetX++ )
            { 
                for ( int offsetY = startOffset; offsetY <= endOffset; offsetY++ )
                {
                    testCorners[corner] = new Point3D(theCorner.x + offsetX, theCorner.y + offsetY);
                    
                    // Estimate the camera pose for this white point position.
                    estimator.estimate(testCorners, wCorners);

                    float error = 0;
                    
                    for (int i = 0; i < 4; i++ )
                    {
                        final Point3D wp = wCorners[i];
                        final Point3D target = estimator.project(wp);
                        // Projecting the world corner and the point one unit above it in y gives
                        // the image direction of vertical at that corner.
                        final Point3D cp = estimator.project(new Point3D(wp.x, wp.y + 1, wp.z));
                        
                        // Compute the up vector computed from camera estimation.
                        final Point3D v1 = (new Point3D(cp.x - target.x, cp.y - target.y)).normalize();
                        
                        // Take the cached up vector; for the moved corner it is recomputed into a new point.
                        final Point3D v2 = (i == corner) ? new Point3D() : uCache[i];
                        // This leaves uCache untouched, so later iterations read the direction of
                        // the input corners.
                        if (i == corner) v2.copyFrom(new Point3D(testCorners[corner]).subtract(vp)).normalize();
                        
                        if(v2 == null) throw new NullPointerException("VerticalAlignementPenalty: v2 must not be null");
                        float rsl;
                        
                        // Opposed directions get the full penalty 1. Otherwise e1 = dot² - 1 and
                        // rsl = 1 - exp(-e1²/(2·0.01²)): dot 1 gives 0, while dot 0.99 gives e1 ≈
                        // -0.0199 and rsl ≈ 0.86.
                        if(v1.dot(v2) < 0.0f) rsl = 1.0f;
                        else 
                        {
                            float e1 = v1.dot(v2);
                            e1 = e1*e1 - 1.0f;
                            rsl = (float)(1.0 - Math.exp(-Math.pow(e1, 2.0)/(2.0*Math.pow(pixelOneRadius, 2.0))));
                        }
                        
                        // Squared penalties are summed over the four corners, so a finite score
                        // lies between 0 and 4.
                        error += rsl*rsl;
                        
                        // Accumulates the corner weighted by its error; the sum is not used afterwards.
                        bestOffsets[corner].add(new Point3D(testCorners[corner]).div(1.0f / (error + 1e-8f)));
                    }
                    // Any finite score beats maxError, so the first position tried is kept unless
                    // a later one is strictly better.
                    if (error < bestError)
                    {
                        // Keeps the Point3D made for this position; the next position writes a new
                        // object into testCorners, so this reference is not overwritten.
                        bestCoord = testCorners[corner];
                        bestError  = error;
                    }
                }
            }
            
            bestCandidates[corner] = bestCoord;
            bestErrors[corner] = bestError;
        }
        
        int bestCandidate = 0;
        float bestError = maxError;
        
        // Select point with min error
        for (int i = 0; i < 4; i++)
        {
            // The strict comparison keeps the lower index on ties.
            if (bestErrors[i] < bestError)
            {
                bestCandidate = i;
                bestError = bestErrors[i];
            }
        }
        
        // Create corners with the best coordinates
        if (candidates == null)
        {
            candidates = new Point3D[4];
        }
        
        for (int i = 0; i < 4; i++)
        {
            // Entries other than the chosen one reference the input corner objects themselves.
            Point3D theCorner = iCorners[i];
            if (i == bestCandidate)
            {
                if (PageDetector.getInstance().debug)
                {
                    System.out.println("#--- CameraPoseEstimation: " + theCorner.toString());
                }
                theCorner = bestCandidates[i];
                if (PageDetector.getInstance().debug)
                {
                    System.out.println("#--- CameraPoseEstimation: corrected to " + theCorner.toString());
                }
            }
            
            candidates[i] = theCorner;
        }

        // Final run with the corrected corners, so the delegate's result and projections match
        // candidates.
        estimator.estimate(candidates, wCorners);
    }
    
    @Override
    public final void release()
    {
        super.release();
        // Dropping the array makes a later estimate allocate its own instead of writing into the
        // caller's.
        candidates = null;
    }
}
