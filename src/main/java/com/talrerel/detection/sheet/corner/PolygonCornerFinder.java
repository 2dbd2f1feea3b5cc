package com.talrerel.detection.sheet.corner;

import b.b.c.a.f_2;
import b.d.f.e_2;
import b.f.f.l;

import com.talrerel.geometry.Point3D;

/**
 * Otsu-thresholds the segmentation and takes the corners of the last quadrilateral the polygon detector finds.
 */
public final class PolygonCornerFinder extends CornerFinder
{
  @Override
  public final boolean findCorners(l segmentation, Point3D[] destCorners)
  {
    {
      // Threshold is chosen between 0 and 255 for this mask.
      int threshold = b.b.c.a.d_2.computeOtsu(segmentation, 0, 255);
      l binary = new l(segmentation.getWidth(), segmentation.getHeight());
      f_2.threshold(segmentation, binary, threshold, true);

      // Polygon detection is limited to exactly four sides.
      b.d.f.b_2 polyConfig = new b.d.f.b_2(4, 4);
      b.b.g.d.a_2 polyDetector = e_2.polygon(polyConfig, l.class);

      polyDetector.process(segmentation, binary);

      org.b.f.a_2 points = polyDetector.getFoundPolygons();

      if (points.size > 0)
      {
        if (cancelled)
        {
          return false;
        }

        // removeTail takes the last polygon found, not the largest one.
        e.e.e.b_2[] corners = ((e.e.g.c_2) points.removeTail()).a.data;
        for (int i = 0; i < 4; i++)
        {
          e.e.e.b_2 c = corners[i];
          float x = (float) c.a;
          float y = (float) c.b;
          destCorners[i] = new Point3D(x, y);
        }
        return true;
      }
    }
    return false;
  }
}
