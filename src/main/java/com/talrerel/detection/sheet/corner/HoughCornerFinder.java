package com.talrerel.detection.sheet.corner;

import b.f.f.l;

import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.geometry.Point3D;

import e.e.c.g_2;
import e.e.e.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Intersects the lines found by a polar Hough transform and keeps the result when exactly four distinct intersections remain.
 */
public final class HoughCornerFinder extends CornerFinder
{
  @Override
  public final boolean findCorners(l segmentation, Point3D[] destCorners)
  {
    // The mask is converted to a float image because the Hough detector takes that type.
    b.f.f.b_2 clone = b.c.a.a_2.convert(segmentation.clone(), (b.f.f.b_2) null);
    {
      int maxAngle = 2;
      int scalar = 30;
      float threshold = 25;
      float minDist = 2f;
      int maxLines = 4;
      // Asks for at most four lines at one-degree angular resolution.
      List<e.e.c.b_2> lines = b.d.b.a.b.d_2.houghPolar(new b.d.b.a.b.c_2(maxAngle, scalar, minDist, (1.0 * Math.PI) / 180.0, threshold, maxLines), b.f.f.b_2.class, b.f.f.b_2.class)
                                        .detect(clone);

      if (PageDetector.getInstance().debug)
      {
        PageDetector.getInstance()
                    .drainCache("lines");
      }

      ArrayList<Point3D> intersects = new ArrayList<>();

      int l1 = 0;
      while (l1 < lines.size())
      {
        if (cancelled)
        {
          return false;
        }
        e.e.c.b_2 line1 = lines.get(l1++);

        int l2 = l1;
        while (l2 < lines.size())
        {
          if (cancelled)
          {
            return false;
          }
          e.e.c.b_2 line2 = lines.get(l2++);
          Point3D intersection = new Point3D();
          {
            a_2 vec3 = new a_2(line1.a.x, line1.a.y);
            // A second point is built as a plus b, so b is treated as a direction.
            a_2 vec4 = new a_2(line1.a.x + line1.b.x, line1.a.y + line1.b.y);

            a_2 vec1 = new a_2(line2.a.x, line2.a.y);
            a_2 vec2 = new a_2(line2.a.x + line2.b.x, line2.a.y + line2.b.y);

            g_2 line3 = new g_2(vec3, vec4);
            g_2 line4 = new g_2(vec1, vec2);

            a_2 l1p1 = line3.a;
            a_2 l1p2 = line3.b;
            a_2 l2p1 = line4.a;
            a_2 l2p2 = line4.b;

            // Standard two-line intersection formula. Parallel lines give a zero denominator, so
            // the result is infinite or NaN; an infinite result fails the bounds test.
            double px = (((l1p1.x * l1p2.y - l1p1.y * l1p2.x) * (l2p1.x - l2p2.x)
                          - (l1p1.x - l1p2.x) * (l2p1.x * l2p2.y - l2p1.y * l2p2.x))
                         / ((l1p1.x - l1p2.x) * (l2p1.y - l2p2.y)
                            - (l1p1.y - l1p2.y) * (l2p1.x - l2p2.x)));

            double py = (((l1p1.x * l1p2.y - l1p1.y * l1p2.x) * (l2p1.y - l2p2.y)
                          - (l1p1.y - l1p2.y) * (l2p1.x * l2p2.y - l2p1.y * l2p2.x))
                         / ((l1p1.x - l1p2.x) * (l2p1.y - l2p2.y)
                            - (l1p1.y - l1p2.y) * (l2p1.x - l2p2.x)));

            a_2 intersectionVector = new a_2((float) px, (float) py);
            intersection.setXY(intersectionVector.x, intersectionVector.y);

            // Points on the right or bottom boundary are kept, since the test uses strict
            // greater-than.
            boolean outOfBounds =
              intersectionVector.x < 0 || intersectionVector.x > segmentation.getWidth() || intersectionVector.y < 0 ||
              intersectionVector.y > segmentation.getHeight();

            if (!outOfBounds)
            {
              intersects.add(new Point3D(intersection.x, intersection.y));
            }
          }
        }
      }

      // Drop intersections lying within 10 pixels of an earlier one
      ArrayList<Point3D> toRemove = new ArrayList<>();
      for (int i = 0; i < intersects.size(); i++)
      {
        if (cancelled)
        {
          return false;
        }

        Point3D a = intersects.get(i);

        for (int j = i + 1; j < intersects.size(); j++)
        {
          if (cancelled)
          {
            return false;
          }

          Point3D b = intersects.get(j);

          float distance = a.distanceTo(b);
          if (distance < 10)
          {
            // Only later points are removed, so the first of each close cluster survives. remove()
            // deletes by equality, not by index.
            toRemove.add(b);
          }
        }
      }

      for (Point3D p : toRemove)
      {
        intersects.remove(p);
      }

      // Four or more lines can meet in up to six points; only exactly four distinct points in
      // range count as a sheet.
      if (intersects.size() == 4)
      {
        for (int ip = 0; ip < 4; ip++)
        {
          Point3D p = intersects.get(ip);
          destCorners[ip] = p;
        }
      }
      else
      {
        return false;
      }
      return true;
    }
  }
}
