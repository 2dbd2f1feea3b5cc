/*
 * Runs PageDetector on a synthetic 640x480 photo of a white four-sided sheet on a grey floor. A
 * tap inside the sheet must give corners within 5 pixels of the drawn ones, and a tap on the floor
 * must abort detection.
 */
package com.talrerel.calibration.detection;

import static org.junit.Assert.assertTrue;

import com.talrerel.exception.DetectionAbortedException;
import com.talrerel.geometry.Point3D;
import com.talrerel.image.BandedImage;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PageDetectorTest {

    /** Corners of the drawn sheet, clockwise. */
    private static final float[][] SHEET = {{270, 200}, {372, 210}, {366, 275}, {262, 268}};

    /** A grey floor with a white, slightly turned sheet on it. */
    private static BandedImage photo() {
        int w = 640, h = 480;
        ByteBuffer rgb = ByteBuffer.allocate(w * h * 3);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The floor varies with (x + y) % 3 between 70 and 72, so it is not perfectly
                // flat; the byte cast keeps 235 as the same bit pattern.
                byte v = (byte) (inside(x, y) ? 235 : 70 + (x + y) % 3);
                rgb.put(v).put(v).put(v);
            }
        }
        BandedImage image = new BandedImage(w, h);
        image.loadInterleaved(rgb, false);
        return image;
    }

    private static boolean inside(float x, float y) {
        for (int i = 0; i < 4; i++) {
            float[] a = SHEET[i], b = SHEET[(i + 1) % 4];
            // A point is inside only when every edge's cross product is 0 or more, so points on an
            // edge count as inside. For the tap (318, 240), the first edge gives 102*40 - 10*48 =
            // 3600.
            if ((b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]) < 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void findsTheSheetAroundTheTap() {
        PageDetector detector = PageDetector.getInstance();
        detector.debug = false;
        detector.detectionContext.source = photo().raster;

        Point3D[] corners = detector.detectCorners(318, 240);

        // Each drawn corner is matched to its nearest detected corner, so the order of the result
        // does not matter.
        for (float[] drawn : SHEET) {
            float best = Float.MAX_VALUE;
            for (Point3D c : corners) {
                best = Math.min(best, c.distanceTo(new Point3D(drawn[0], drawn[1])));
            }
            assertTrue("corner " + drawn[0] + "," + drawn[1] + " off by " + best, best < 5);
        }
    }

    @Test(expected = DetectionAbortedException.class)
    public void givesUpWhenTheTapIsOnTheFloor() {
        PageDetector detector = PageDetector.getInstance();
        detector.debug = false;
        detector.detectionContext.source = photo().raster;

        detector.detectCorners(100, 100);
    }
}
