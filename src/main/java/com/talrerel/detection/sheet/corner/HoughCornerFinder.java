/*
 * Finds sheet corners as the pairwise intersections of the straight lines that BoofCV's polar
 * Hough detector finds in the segmentation. Intersections outside the image are discarded and
 * points within 10 pixels of an earlier one are removed. The method succeeds only when exactly
 * four points remain, writing them to destCorners in list order, and returns false when cancelled
 * or when the count differs.
 */
package com.talrerel.detection.sheet.corner;

import boofcv.core.image.ConvertImage;
import boofcv.factory.feature.detect.line.ConfigHoughPolar;
import boofcv.factory.feature.detect.line.FactoryDetectLineAlgs;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.GrayU8;

import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.geometry.Point3D;

import georegression.struct.line.LineParametric2D_F32;
import georegression.struct.line.LineSegment2D_F32;
import georegression.struct.point.Point2D_F32;

import java.util.ArrayList;
import java.util.List;

/**
 * Intersects the lines found by a polar Hough transform and keeps the result when exactly four distinct intersections remain.
 */
public final class HoughCornerFinder extends CornerFinder
{
  @Override
  public final boolean findCorners(GrayU8 segmentation, Point3D[] destCorners)
  {
    // The line detector takes a float image, so the segmentation is converted with its values
    // unchanged.
    GrayF32 clone = ConvertImage.convert(segmentation.clone(), (GrayF32) null);
    {
      int maxAngle = 2;
      int scalar = 30;
      float threshold = 25;
      float minDist = 2f;
      int maxLines = 4;
      // The angular resolution is one degree expressed in radians, and the last argument caps the
      // result at four lines, giving at most six pairs below.
      List<LineParametric2D_F32> lines = FactoryDetectLineAlgs.houghPolar(new ConfigHoughPolar(maxAngle, scalar, minDist, (1.0 * Math.PI) / 180.0, threshold, maxLines), GrayF32.class, GrayF32.class)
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
        LineParametric2D_F32 line1 = lines.get(l1++);

        // Starting l2 at the already incremented l1 visits each unordered pair once and never
        // pairs a line with itself.
        int l2 = l1;
        while (l2 < lines.size())
        {
          if (cancelled)
          {
            return false;
          }
          LineParametric2D_F32 line2 = lines.get(l2++);
          Point3D intersection = new Point3D();
          {
            // Each line becomes two points, its origin p and p plus its slope, for the two-point
            // intersection formula below.
            Point2D_F32 vec3 = new Point2D_F32(line1.p.x, line1.p.y);
            Point2D_F32 vec4 = new Point2D_F32(line1.p.x + line1.slope.x, line1.p.y + line1.slope.y);

            Point2D_F32 vec1 = new Point2D_F32(line2.p.x, line2.p.y);
            Point2D_F32 vec2 = new Point2D_F32(line2.p.x + line2.slope.x, line2.p.y + line2.slope.y);

            LineSegment2D_F32 line3 = new LineSegment2D_F32(vec3, vec4);
            LineSegment2D_F32 line4 = new LineSegment2D_F32(vec1, vec2);

            Point2D_F32 l1p1 = line3.a;
            Point2D_F32 l1p2 = line3.b;
            Point2D_F32 l2p1 = line4.a;
            Point2D_F32 l2p2 = line4.b;

            // Determinant form of the intersection of the infinite lines through each point pair;
            // the shared denominator is zero when the lines are parallel.
            double px = (((l1p1.x * l1p2.y - l1p1.y * l1p2.x) * (l2p1.x - l2p2.x)
                          - (l1p1.x - l1p2.x) * (l2p1.x * l2p2.y - l2p1.y * l2p2.x))
                         / ((l1p1.x - l1p2.x) * (l2p1.y - l2p2.y)
                            - (l1p1.y - l1p2.y) * (l2p1.x - l2p2.x)));

            double py = (((l1p1.x * l1p2.y - l1p1.y * l1p2.x) * (l2p1.y - l2p2.y)
                          - (l1p1.y - l1p2.y) * (l2p1.x * l2p2.y - l2p1.y * l2p2.x))
                         / ((l1p1.x - l1p2.x) * (l2p1.y - l2p2.y)
                            - (l1p1.y - l1p2.y) * (l2p1.x - l2p2.x)));

            Point2D_F32 intersectionVector = new Point2D_F32((float) px, (float) py);
            intersection.setXY(intersectionVector.x, intersectionVector.y);

            // Keeps points inside the segmentation, edges included. Crossings of nearly parallel
            // opposite sides land far outside and are dropped here.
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
      // For each pair closer than 10 pixels, the later point is queued for removal, so the
      // earliest point of a cluster survives.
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
            toRemove.add(b);
          }
        }
      }

      for (Point3D p : toRemove)
      {
        intersects.remove(p);
      }

      // Exactly four survivors are stored by reference, replacing what destCorners held. Any other
      // count leaves destCorners untouched.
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
