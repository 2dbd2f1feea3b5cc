/*
 * Takes the four corners from the last quadrilateral that BoofCV's binary polygon detector finds
 * in an Otsu-thresholded copy of the segmentation. It returns false when no polygon is found or
 * when cancelled.
 */
package com.talrerel.detection.sheet.corner;

import boofcv.alg.filter.binary.GThresholdImageOps;
import boofcv.alg.filter.binary.ThresholdImageOps;
import boofcv.alg.shapes.polygon.BinaryPolygonDetector;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.factory.shape.FactoryShapeDetector;
import boofcv.struct.image.GrayU8;

import com.talrerel.geometry.Point3D;

import georegression.struct.point.Point2D_F64;
import georegression.struct.shapes.Polygon2D_F64;

import org.ddogleg.struct.FastQueue;

/**
 * Otsu-thresholds the segmentation and takes the corners of the last quadrilateral the polygon detector finds.
 */
public final class PolygonCornerFinder extends CornerFinder
{
  @Override
  public final boolean findCorners(GrayU8 segmentation, Point3D[] destCorners)
  {
    {
      // Otsu picks the split between the grey levels. With the last argument true, pixels at or
      // below the threshold become 1 in binary.
      int threshold = GThresholdImageOps.computeOtsu(segmentation, 0, 255);
      GrayU8 binary = new GrayU8(segmentation.getWidth(), segmentation.getHeight());
      ThresholdImageOps.threshold(segmentation, binary, threshold, true);

      // The minimum and maximum side counts are both four, so only quadrilaterals are reported.
      ConfigPolygonDetector polyConfig = new ConfigPolygonDetector(4, 4);
      BinaryPolygonDetector<GrayU8> polyDetector = FactoryShapeDetector.polygon(polyConfig, GrayU8.class);

      polyDetector.process(segmentation, binary);

      FastQueue<Polygon2D_F64> points = polyDetector.getFoundPolygons();

      if (points.size > 0)
      {
        if (cancelled)
        {
          return false;
        }

        // Only the last polygon in the queue is used, and removeTail also removes it from the
        // detector's list.
        Point2D_F64[] corners = points.removeTail().vertexes.data;
        for (int i = 0; i < 4; i++)
        {
          Point2D_F64 c = corners[i];
          float x = (float) c.x;
          float y = (float) c.y;
          destCorners[i] = new Point3D(x, y);
        }
        return true;
      }
    }
    return false;
  }
}
