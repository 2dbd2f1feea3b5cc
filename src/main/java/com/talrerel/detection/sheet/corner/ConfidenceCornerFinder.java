/*
 * Picks four corners of a segmentation where 255 means inside by scoring boundary pixels on how
 * little of their neighbourhood lies inside. It marks interior boundary pixels, gives each a
 * coverage score over a square window about two thirds the smaller dimension wide, and derives a
 * corner score from that. It then four times takes the lowest-scoring boundary pixel and erases
 * the boundary around it. The cancelled flag is checked in every loop and makes it return false.
 */
package com.talrerel.detection.sheet.corner;

import boofcv.struct.image.GrayU8;

import com.talrerel.geometry.Point3D;

/**
 * Picks as corners the edge pixels whose neighbourhood is least covered by the segmentation.
 */
public final class ConfidenceCornerFinder extends CornerFinder
{
  @Override
  public final boolean findCorners(GrayU8 segmentation, Point3D[] destCorners)
  {
    // Both null and a length other than four raise an Error rather than returning false.
    if (destCorners == null)
    {
      throw new Error("FindCornersByConfidence: corners must be an array of size 4");
    }

    if (destCorners.length != 4)
    {
      throw new Error("FindCornersByConfidence: corners must be an array of size 4");
    }
    // Half the window side: a 90x120 segmentation gives 30, so each window spans offsets -30..29
    // on both axes, which is 3600 samples.
    int sampleSize = Math.min(segmentation.getHeight(), segmentation.getWidth()) / 3;

    // Copies pixel by pixel into a new image of the same size, which the unsafe accesses below
    // then read.
    GrayU8 seg = new GrayU8(segmentation.getWidth(), segmentation.getHeight());
    for (int y = 0; y < seg.getHeight(); y++)
    {
      for (int x = 0; x < seg.getWidth(); x++)
      {
        seg.unsafe_set(x, y, segmentation.get(x, y));
      }
    }

    // edges starts as a copy, so the outermost rows and columns, which the loop skips, keep their
    // segmentation values and count as boundary wherever they are 255.
    GrayU8 edges = seg.clone();

    for (int y = 1; y < seg.getHeight() - 1; y++)
    {
      for (int x = 1; x < seg.getWidth() - 1; x++)
      {
        if (cancelled)
        {
          return false;
        }

        // A boundary pixel is an inside pixel with at least one of its four direct neighbours
        // outside.
        if (seg.get(x, y) != 255)
        {
          edges.unsafe_set(x, y, 0);
          continue;
        }

        int total = 0;
        for (int y2 = 0; y2 < 3; y2++)
        {
          for (int x2 = 0; x2 < 3; x2++)
          {
            // Only the four direct neighbours count, not the centre or the diagonals
            if ((x2 == 1) == (y2 == 1))
            {
              continue;
            }

            if (seg.get(x + x2 - 1, y + y2 - 1) != 255)
            {
              total++;
            }
          }
        }

        if (total > 0)
        {
          edges.unsafe_set(x, y, 255);
        }
        else
        {
          edges.unsafe_set(x, y, 0);
        }
      }
    }

    GrayU8 mSegmentationScore = new GrayU8(segmentation.getWidth(), segmentation.getHeight());

    for (int y = 0; y < seg.getHeight(); y++)
    {
      for (int x = 0; x < seg.getWidth(); x++)
      {
        if (cancelled)
        {
          return false;
        }

        int total = 0;

        if (edges.unsafe_get(x, y) == 255)
        {
          for (int y2 = -sampleSize; y2 < sampleSize; y2++)
          {
            for (int x2 = -sampleSize; x2 < sampleSize; x2++)
            {

              int sx = x + x2;
              int sy = y + y2;
              if (sx >= 0 && sx < edges.getWidth())
              {
                if (sy >= 0 && sy < edges.getHeight())
                {
                  if (seg.unsafe_get(sx, sy) == 255)
                  {
                    total++;
                  }
                }
              }
            }
          }

          // Coverage is divided by (2s+1)^2 while the window holds (2s)^2 samples. With s = 30, a
          // right-angle corner sees about 900 inside samples and gets 900 * 255 / 3721 = 61, while
          // a straight side sees about 1800 and gets 123, so corners score lowest.
          total = (int) ((total * 255) / Math.pow(sampleSize * 2 + 1, 2));
          mSegmentationScore.unsafe_set(x, y, total);
        }
      }
    }

    GrayU8 mCornerScore = new GrayU8(segmentation.getWidth(), segmentation.getHeight());

    for (int y = 0; y < edges.getHeight(); y++)
    {
      for (int x = 0; x < edges.getWidth(); x++)
      {
        if (cancelled)
        {
          return false;
        }
        int total = 0;

        if (edges.unsafe_get(x, y) == 255)
        {

          float min = 0;
          for (int y2 = -sampleSize; y2 < sampleSize; y2++)
          {
            for (int x2 = -sampleSize; x2 < sampleSize; x2++)
            {

              int dx = x + x2;
              int dy = y + y2;
              if (dx >= 0 && dx < edges.getWidth())
              {
                if (dy >= 0 && dy < edges.getHeight())
                {
                  // Adds the centre pixel's own coverage, as a 0..1 fraction, once for each window
                  // position inside the image.
                  min += (float) mSegmentationScore.unsafe_get(x, y) / 255;
                }
              }
            }
          }

          // Uses the same rescaling as the coverage score, so pixels near the image border, which
          // count fewer window positions, get lower values.
          total = (int) ((min * 255) / Math.pow(sampleSize * 2 + 1, 2));
          mCornerScore.unsafe_set(x, y, total);
        }
      }
    }

    for (int i = 0; i < 4; i++)
    {
      // The strict comparison keeps the first lowest pixel in raster order. If no boundary pixel
      // remains, the corner falls back to (0, 0).
      float lowest = 99999;
      int lowestX = 0;
      int lowestY = 0;

      for (int y = 0; y < edges.getHeight(); y++)
      {
        for (int x = 0; x < edges.getWidth(); x++)
        {
          if (cancelled)
          {
            return false;
          }

          if (edges.unsafe_get(x, y) == 255)
          {
            // Let's check if we have a very low score
            int total = mCornerScore.unsafe_get(x, y);

            if (total < lowest)
            {
              lowest = total;
              lowestX = x;
              lowestY = y;
            }
          }
        }
      }

      // Clear the area around the chosen corner so the next pass finds another one
      for (int y2 = -sampleSize; y2 < sampleSize; y2++)
      {
        for (int x2 = -sampleSize; x2 < sampleSize; x2++)
        {
          if (cancelled)
          {
            return false;
          }

          int dx = lowestX + x2;
          int dy = lowestY + y2;
          if (dx >= 0 && dx < edges.getWidth())
          {
            if (dy >= 0 && dy < edges.getHeight())
            {
              edges.unsafe_set(dx, dy, 0);
            }
          }
        }
      }

      // Existing Point3D objects are updated in place and null slots get new ones, so callers
      // holding these objects see the new corners.
      Point3D res = destCorners[i];
      {
        if (res == null)
        {
          res = new Point3D();
          destCorners[i] = res;
        }

        res.setXY(lowestX, lowestY);
      }
    }
    return true;
  }
}
