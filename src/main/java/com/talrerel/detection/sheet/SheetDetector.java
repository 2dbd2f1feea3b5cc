/*
 * Finds a paper sheet region around a seed point using two calls that must run in order with the
 * same source coordinates. prepareAround crops a window centred on the seed, averages the bands
 * into luminance, blurs it, and replaces it with its Sobel gradient magnitude stretched to 0..255.
 * segmentFrom then flood-fills the low-gradient pixels reachable from the seed into mask and
 * returns a padded view of their bounding box. The two methods share state through the public
 * fields cropRect, luminance, mask and the min/max bounds, so one instance serves one segmentation
 * at a time. Setting cancelled makes segmentFrom stop and return null.
 */
package com.talrerel.detection.sheet;

import boofcv.alg.feature.detect.edge.GradientToEdgeFeatures;
import boofcv.alg.filter.blur.BlurImageOps;
import boofcv.alg.filter.derivative.GradientSobel;
import boofcv.core.image.border.FactoryImageBorderAlgs;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.Planar;

import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.detection.sheet.corner.ConfidenceCornerFinder;
import com.talrerel.detection.sheet.corner.CornerFinder;
import com.talrerel.detection.sheet.corner.HoughCornerFinder;
import com.talrerel.detection.sheet.corner.PolygonCornerFinder;
import com.talrerel.exception.DetectionAbortedException;
import com.talrerel.geometry.Point3D;
import com.talrerel.geometry.Rectangle;
import com.talrerel.util.timing.TicToc;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Segments a paper sheet around a seed point, working on the gradient magnitude of a crop of the source image.
 */
public final class SheetDetector
{
  public                                                               Planar<GrayU8> source       = null;
  public                                                                                GrayU8 outputImage = null;
  private                                                                                boolean paused      = false;
  public                                            ArrayList<Point3D> pixels         = null;
  public                                           boolean cancelled = false;
  /**
   * Bounds of the accepted flood-fill pixels in crop coordinates. initialize starts the maximums
   * at -1, segmentFrom starts them at Integer.MIN_VALUE, and segmentFrom finally widens all four
   * by 10 pixels.
   */
  public                                                                            int      minX;
  public                                                                            int      maxX;
  public                                                                            int      minY;
  public                                                                            int      maxY;
  public                                                    GrayF32 gradientY;
  public                                                    GrayF32 gradientX;
  /**
   * Holds the averaged crop luminance only until prepareAround overwrites it in place with the
   * gradient magnitude that segmentFrom thresholds.
   */
  public                                                    GrayF32 luminance;
  /**
   * Same size as the crop. segmentFrom clears it and marks accepted pixels with 255, and the image
   * it returns is a sub-image of it.
   */
  public                                                    GrayU8  mask;
  public                                                    GrayU8  spare;
  public                                                                         int    counter = 0;
  /**
   * Window of the source used by the last prepareAround call. segmentFrom subtracts its origin
   * from the seed, so both calls must see the same rectangle.
   */
  public                                                                            Rectangle                                             cropRect;
  public Point3D[]                                                                                                               corners;

  public                                                                                CornerFinder[] cornerFinders;

  public SheetDetector()
  {
    this.initialize();
  }

  /**
   * Sets up the corner finders, the corner array, the bounds and the pixel list.
   */
  public final void initialize()
  {
    this.cornerFinders = new CornerFinder[]{new HoughCornerFinder(), new PolygonCornerFinder(), new ConfidenceCornerFinder()};
    // Four empty slots. ConfidenceCornerFinder fills null entries with new points, while the Hough
    // and polygon finders replace entries.
    this.corners = new Point3D[4];
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = -1;
    maxY = -1;
    pixels = new ArrayList<>();
  }

  /**
   * Derives the blur parameter from the image width, never below 2. width * 5 is integer
   * arithmetic before the float division, so 1900 gives 5, 400 gives 1.05 raised to 2, and 2850
   * gives 7.5, truncated to 7.
   */
  public static int sigmaForWidth(int width)
  {
    return (int) Math.max(2f, width * 5 / 1900f);
  }

  /**
   * Builds the stretched gradient image for a seed given in full-source coordinates and must run
   * before segmentFrom. Each buffer is allocated on first use and reshaped afterwards, so repeated
   * calls reuse memory.
   */
  public final void prepareAround(int x, int y)
  {
    if (this.cropRect == null)
    {
      this.cropRect = new Rectangle();
    }
    {
      // The window reaches a quarter of the source size each way from the seed and is clamped to
      // the image. For example, in a 1000x800 source, seed (100, 400) gives x 0, y 200, w =
      // min(1000, 350) - 0 = 350 and h = min(800, 600) - 200 = 400.
      int windowW = this.source.getWidth() / 4;
      int windowH = this.source.getHeight() / 4;
      int windowX = Math.max(0, x - windowW);
      int windowY = Math.max(0, y - windowH);
      int w = Math.min(this.source.getWidth(), x + windowW) - windowX;
      int h = Math.min(this.source.getHeight(), y + windowH) - windowY;
      this.cropRect.setBounds(windowX, windowY, w, h);
      if (PageDetector.getInstance().debug)
      {
        System.out.println("#--- Crop rect : " + this.cropRect.toString());
      }
    }
    if (this.luminance == null)
    {
      this.luminance = new GrayF32(this.cropRect.width, this.cropRect.height);
    }
    else
    {
      this.luminance.reshape(this.cropRect.width, this.cropRect.height);
    }

    float[] lumi = this.luminance.getData();
    for (int j = 0; j < this.cropRect.height; j++)
    {
      for (int i = 0; i < this.cropRect.width; i++)
      {
        // Crop pixel (i, j) maps to the packed row-major index of source pixel (cropRect.x + i,
        // cropRect.y + j), using the full source width as the row length.
        int srcIndex = this.cropRect.x + i + ((this.cropRect.y + j) * this.source.getWidth());
        int dstIndex = i + (j * this.cropRect.width);
        lumi[dstIndex] = 0f;
        for (int b = 0; b < this.source.getNumBands(); b++)
        {
          byte[] data = this.source.getBand(b)
                                   .getData();
          // Each band adds a third of its unsigned value, so three bands give their mean in
          // 0..255.
          lumi[dstIndex] += (float) (data[srcIndex] & 0xFF) / (float) 3;
        }
      }
    }
    // Copies the unblurred luminance before the steps below overwrite luminance in place.
    snapshot = this.luminance.clone();
    if (PageDetector.getInstance().debug)
    {
      logStage("LUMI");
    }

    // The gradient buffers are cloned from luminance only to get the crop size; the Sobel step
    // overwrites their contents.
    if (this.gradientX == null)
    {
      this.gradientX = this.luminance.clone();
    }
    else
    {
      this.gradientX.reshape(this.luminance.width, this.luminance.height);
    }

    if (this.gradientY == null)
    {
      this.gradientY = this.luminance.clone();
    }
    else
    {
      this.gradientY.reshape(this.luminance.width, this.luminance.height);
    }

    {
      int w = source.getWidth();
      int h = source.getHeight();
      // The blur parameter comes from the full source width, not from the crop width.
      int sigma = sigmaForWidth(w);
      BlurImageOps.gaussian(this.luminance, this.luminance, -1, sigma, null);
      // Sobel derivatives with an extended border, so pixels at the crop edge reuse their nearest
      // neighbours instead of reading outside.
      GradientSobel.process(this.luminance, this.gradientX, this.gradientY, FactoryImageBorderAlgs.extend(this.luminance));
      // Writes |gx| + |gy| back into luminance, so from here on luminance holds the gradient
      // magnitude.
      GradientToEdgeFeatures.intensityAbs(this.gradientX, this.gradientY, this.luminance);

      if (PageDetector.getInstance().debug)
      {
        logStage("lumi");
      }
      if (PageDetector.getInstance().debug)
      {
        System.out.println("#--- Using Gaussian sigma = " + sigma);
      }
    }

    float[] data = this.luminance.getData();
    float max = 0;
    float min = Float.MAX_VALUE;
    int pixelCount = this.luminance.width * this.luminance.height;
    for (int i = 0; i < pixelCount; i++)
    {
      max = Math.max(max, data[i]);
      min = Math.min(min, data[i]);
    }

    if (this.mask == null)
    {
      this.mask = new GrayU8(this.luminance.width, this.luminance.height);
    }
    else
    {
      this.mask.reshape(this.luminance.width, this.luminance.height);
    }

    // Stretch the gradient magnitude to the 0..255 range
    byte[] maskData = this.mask.getData();
    // The loop bound is the mask length, which equals the luminance pixel count after the reshape
    // above. For example, with min 10 and max 60, a magnitude of 35 becomes 25 * 255 / 50 = 127.5,
    // so segmentFrom's threshold of 25 keeps magnitudes within about a tenth of the range above
    // min.
    for (int i = 0; i < maskData.length; i++)
    {
      data[i] = (data[i] - min) * 255f / (max - min);
    }
  }

  /**
   * Runs a 4-connected fill from a seed in full-source coordinates over pixels whose stretched
   * gradient is below 25. It returns a sub-image of mask covering the filled pixels plus a
   * 10-pixel margin. It returns null when cancelled, when the visited area grows too wide, or when
   * nothing is filled.
   */
  public final GrayU8 segmentFrom(int xF, int yF)
  {
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = Integer.MIN_VALUE;
    maxY = Integer.MIN_VALUE;

    int maxSize = this.mask.getData().length;
    for (int i = 0; i < maxSize; i++)
    {
      this.mask.getData()[i] = 0;
    }
    // done records every popped in-crop pixel, accepted or not, so each pixel is examined once. It
    // is cloned from the just-cleared mask, so it starts all zero.
    GrayU8 done = this.mask.clone();

    // Let's prepare the stack !
    Stack<Point3D> stack = new Stack<>();

    TicToc.start();
    stack.push(new Point3D(xF - this.cropRect.x, yF - this.cropRect.y));
    int pixelsFound = 0;
    int fillMinX = Integer.MAX_VALUE;
    int fillMinY = Integer.MAX_VALUE;
    int fillMaxX = Integer.MIN_VALUE;
    int fillMaxY = Integer.MIN_VALUE;

    // Flood fill over low-gradient pixels; gives up once the visited area spans over half the crop in both directions
    int count = 0;
    while (!stack.isEmpty())
    {
      if (cancelled)
      {
        return null;
      }

      Point3D point = stack.pop();
      int x = (int) point.x;
      int y = (int) point.y;

      // Neighbours are pushed without bounds checks, so points outside the crop are dropped when
      // popped.
      if (x < 0 || x >= this.cropRect.width || y < 0 || y >= this.cropRect.height)
      {
        continue;
      }

      if (done.unsafe_get(x, y) == 255)
      {
        continue;
      }

      done.unsafe_set(x, y, 255);

      // These fill bounds include rejected boundary pixels, unlike minX..maxY, which grow only
      // with accepted ones.
      fillMinX = Math.min(fillMinX, x);
      fillMinY = Math.min(fillMinY, y);
      fillMaxX = Math.max(fillMaxX, x);
      fillMaxY = Math.max(fillMaxY, y);

      // Both spans must exceed half the crop. In a 400x300 crop, the fill is abandoned with null
      // once visited pixels span more than 200 columns and more than 150 rows.
      if ((fillMaxX - fillMinX) > (this.cropRect.width * 0.5) && ((fillMaxY - fillMinY) > (this.cropRect.height * 0.5)))
      {
        return null;
      }

      count++;
      if (count > maxSize)
      {
        if (PageDetector.getInstance().debug)
        {
          System.out.println("#--- processSegmentation(): Problem ... too many pixels visited !");
        }
        throw new DetectionAbortedException();
      }

      // Rejected pixels stop the fill in that direction but stay marked in done.
      if (!(this.luminance.unsafe_get(x, y) < 25))
      {
        continue;
      }
      if (this.mask.get(x, y) == 255)
      {
        continue;
      }
      minX = Math.min(x, minX);
      minY = Math.min(y, minY);
      maxX = Math.max(x, maxX);
      maxY = Math.max(y, maxY);

      this.mask.unsafe_set(x, y, 255);
      // Pushes the left, upper, right and lower neighbours; the stack pops them in reverse, giving
      // a depth-first fill.
      stack.push(new Point3D((x - 1) + 0, (y - 0)));
      stack.push(new Point3D((x + 0), (y - 1) + 0));
      stack.push(new Point3D(x + 1, (y + 0)));
      stack.push(new Point3D((x + 0), (y + 1)));

      pixelsFound++;
    }

    if (PageDetector.getInstance().debug)
    {
      TicToc.stop("Paper sheet");
      System.out.println("Image prepared !");
      logStage("gradx,grady,lumi,segout");
    }

    // Zero when the seed pixel itself is rejected.
    if (pixelsFound == 0)
    {
      if (PageDetector.getInstance().debug)
      {
        logStage("no-pixel-found");
        System.out.println("# No pixel found.");
      }
      return null;
    }

    /**
     * Now we're going to get some extra points around to properly frame the page
     */
    int pad = 10;
    // For example, minX 3 becomes max(0, -7) = 0, and a maxX of width - 4 becomes min(width, width
    // + 6) = width. The maxima act as exclusive ends in subimage.
    minX = Math.max(0, minX - pad);
    minY = Math.max(0, minY - pad);
    maxX = Math.min(this.cropRect.width, maxX + pad);
    maxY = Math.min(this.cropRect.height, maxY + pad);
    if (PageDetector.getInstance().debug)
    {
      System.out.println(String.format("#--- Bounds : %d, %d, %d, %d", minX, minY, maxX, maxY));
    }

    {
      // The sub-image shares mask's data and uses coordinates relative to (minX, minY) inside the
      // crop, so a later prepareAround or segmentFrom changes it.
      GrayU8 subimage = this.mask.subimage(minX, minY, maxX, maxY);

      if (PageDetector.getInstance().debug)
      {
        logStage("cropped");
      }
      return subimage;
    }
  }

  public static void logStage(String stage)
  {
    PageDetector.getInstance().drainCache(stage);
  }

  private GrayF32 snapshot;
}
