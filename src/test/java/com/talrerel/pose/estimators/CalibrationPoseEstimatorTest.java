/*
 * Tests pose estimation on synthetic images. The sheet corners from PageDetector are projected by
 * a known camera through project, and the estimator gets those pixels together with the corners.
 * The camera origin it recovers must come back within 2 units. The second test shifts one corner
 * by a pixel and expects VerticalAlignmentEstimator, given the image of the vertical direction, to
 * still land within 2 of the camera.
 */
package com.talrerel.pose.estimators;

import static org.junit.Assert.assertEquals;

import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.geometry.Point3D;
import com.talrerel.pose.CameraPoseState;

import org.junit.Test;

public class CalibrationPoseEstimatorTest {

    private static final float FOCAL = 800, CX = 320, CY = 240;

    /** Pinhole projection by a camera at c looking at the origin, the world's y axis up. */
    private static Point3D project(Point3D c, Point3D p) {
        // Camera axes: z points from the camera to the origin, x is horizontal, and y is z cross
        // x, which completes the frame.
        Point3D z = new Point3D(-c.x, -c.y, -c.z).normalize();
        Point3D x = new Point3D(z.z, 0, -z.x).normalize(); // z cross world up, then negated
        Point3D y = new Point3D(z.y * x.z - z.z * x.y, z.z * x.x - z.x * x.z, z.x * x.y - z.y * x.x);
        Point3D d = new Point3D(p).subtract(c);
        float xc = d.dot(x), yc = d.dot(y), zc = d.dot(z);
        // Pinhole mapping to pixels. A point straight ahead (xc = yc = 0) lands on the image
        // centre 320, 240, and one with xc/zc = 0.1 lands 80 px to the right of it.
        return new Point3D(FOCAL * xc / zc + CX, FOCAL * yc / zc + CY);
    }

    @Test
    public void estimatesTheCameraFromTheSheetCorners() {
        Point3D camera = new Point3D(150, 450, -600);
        Point3D[] sheet = PageDetector.getInstance().sheetCorners;
        Point3D[] image = new Point3D[4];
        for (int i = 0; i < 4; i++) {
            image[i] = project(camera, sheet[i]);
        }
        // The estimator gets FOCAL for both setPosition values and the same 640 by 480 size the
        // helper assumes, so its camera model matches the one that made the image points.
        PoseEstimator estimator = new CameraPoseState().defaultEstimator;
        estimator.setPosition(FOCAL, FOCAL);
        estimator.setImageSize(640, 480);

        estimator.estimate(image, sheet);

        Point3D origin = estimator.getResult().origin;
        assertEquals(camera.x, origin.x, 2);
        assertEquals(camera.y, origin.y, 2);
        assertEquals(camera.z, origin.z, 2);
        // The estimator's own projection of the world origin must also fall within half a pixel of
        // the helper's.
        Point3D centre = estimator.project(new Point3D(0, 0, 0));
        Point3D expected = project(camera, new Point3D(0, 0, 0));
        assertEquals(expected.x, centre.x, 0.5);
        assertEquals(expected.y, centre.y, 0.5);
    }

    @Test
    public void verticalAlignmentCorrectsOneCornerDetectedAPixelOff() {
        Point3D camera = new Point3D(150, 450, -600);
        Point3D[] sheet = PageDetector.getInstance().sheetCorners;
        Point3D[] image = new Point3D[4];
        for (int i = 0; i < 4; i++) {
            image[i] = project(camera, sheet[i]);
        }
        // Corner 3 is moved one pixel right, the only error in the input.
        image[3] = new Point3D(image[3].x + 1, image[3].y);
        PoseEstimator estimator = new CameraPoseState().defaultEstimator;
        estimator.setPosition(FOCAL, FOCAL);
        estimator.setImageSize(640, 480);
        // A point 1e7 units up the y axis is far enough away that its image gives the vertical
        // vanishing point to within rounding.
        Point3D verticalVanishingPoint = project(camera, new Point3D(0, 1e7f, 0));

        new VerticalAlignmentEstimator(estimator, verticalVanishingPoint, 4, null).estimate(image, sheet);

        assertEquals(0, estimator.getResult().origin.distanceTo(camera), 2);
    }
}
