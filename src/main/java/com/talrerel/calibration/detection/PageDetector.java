package com.talrerel.calibration.detection;

import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.alg.misc.PixelMath;
import boofcv.struct.image.GrayU8;
import com.talrerel.detection.sheet.SheetDetector;
import com.talrerel.detection.sheet.corner.CornerFinder;
import com.talrerel.pose.points.ArrayRotator;
import com.talrerel.pose.points.CornerSorter;
import com.talrerel.pose.points.PointScaler;
import com.talrerel.pose.CameraPoseState;
import com.talrerel.vision.store.PropertyStore;
import com.talrerel.exception.DetectionAbortedException;
import com.talrerel.geometry.Point3D;
import com.talrerel.image.Sized;

import java.util.Stack;

public class PageDetector {
	// : Creation

	/** create */
	private PageDetector() {
		super();
		this.initialize();
	}

	/** Singleton pattern */
	public static final PageDetector getInstance() {
		// Both locks are on the same class, so the inner one adds nothing; creation happens once
		// under the outer lock.
		synchronized (PageDetector.class) {
			if (instance == null) {
				synchronized (PageDetector.class) {
					instance = new PageDetector();
				}
			}
		}
		return instance;
	}

	/** Configure ready status and perform reset */
	private void initialize() {
		if (debug) {
			System.out.println("#--- [ BlanksheetAR : init() ]");
		}
		this.imageCache.reset();
		this.detectionContext.initialize();

		// default page sheet model
		this.sheetState.reset();
		// Arrays must exist before setSheetSize, which throws if sheetCorners is null.
		this.sheetCorners = new Point3D[4];
		for (int i = 0; i < this.sheetCorners.length; i++) {
			this.sheetCorners[i] = new Point3D(0, 0);
		}

		// Allocate detected corner points
		this.corners = new Point3D[4];
		for (int i = 0; i < this.corners.length; i++) {
			this.corners[i] = new Point3D(0, 0);
		}

		this.ready = false; // Not initialized
		this.setSheetSize(210.0F, 297.0F); // A4 page
		this.sheetState.active = false;

		// Debug ends up on however it was set, because initialize forces it true.
		this.debug = true;

	}

	// : Configuration

	/**
	 * Set the dimension of the sheet we are looking for : full-size
	 * Configuration method : only to be used during the configuration process
	 * @param w
	 *            full width, spread along z
	 * @param l
	 *            full length, spread along x
	 */
	public final void setSheetSize(float w, float l) {
		if (this.sheetCorners == null) {
			throw new NullPointerException(
					"BlanksheetARSystem _cornersW is null : should not happen !");
		}
		// The corners go around the sheet on the y=0 plane, centred at the origin: length along x,
		// width along z.
		this.sheetCorners[0].set(-(l / 2), 0, -(w / 2));
		this.sheetCorners[1].set(+(l / 2), 0, -(w / 2));
		this.sheetCorners[2].set(+(l / 2), 0, +(w / 2));
		this.sheetCorners[3].set(-(l / 2), 0, +(w / 2));

	}

	// : Application

	/**
	 * Detect the sheet corners around the given image point, order them and
	 * orient them using the sheet state.
	 * @param x
	 *            point x
	 * @param y
	 *            point y
	 * @return the detected corners
	 */
	public final Point3D[] detectCorners(int x, int y) {
		// Corner detection on surface area

		SheetDetector detector = this.detectionContext;
		Point3D[] corners = this.corners;
		if (corners == null) {
			throw new Error("corners must be an array of size 4");
		}
		// Corner finders and the reordering below assume exactly four slots.
		if (corners.length != 4) {
			throw new Error("corners must be an array of size 4");
		}
		detector.cancelled = false;
		detector.prepareAround(x, y);
		detector.mask = detector.segmentFrom(x, y);
		if (detector.mask == null) {
			if (getInstance().debug) {
				System.out.println(String.format("(%03d,%03d)", x, y));
			}
			throw new DetectionAbortedException();
		}
		if (getInstance().debug) {
			(new Object[1])[0] = detector.mask;
			SheetDetector.logStage("seg1");
		}

		// start pixel : first zero pixel of the last row holding one
		int startX = 0;
		int startY = 0;
		// No break leaves the outer loop, so the last row that has a zero pixel wins; if there are
		// none, the start is (0,0).
		for (int row = 0; row < detector.mask.height; row++) {
			for (int col = 0; col < detector.mask.width; col++) {
				if (detector.mask.unsafe_get(col, row) == 0) {
					startY = row;
					startX = col;
					break;
				}
			}
		}

		// flood fill the zero area from the start pixel
		GrayU8 filled = detector.mask.clone();
		// Clears the copy so that only flood-filled pixels end up at 255.
		PixelMath.multiply(filled, 0.0, filled);
		GrayU8 visited = detector.mask.clone();
		Stack<Point3D> stack = new Stack<>();
		stack.add(new Point3D(startX, startY));
		// Limits the work to one visit per mask pixel; more than that means runaway and aborts.
		int maxVisits = detector.mask.width * detector.mask.height;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int visits = 0;
		while (!stack.isEmpty()) {
			if (detector.cancelled) {
				throw new DetectionAbortedException();
			}
			Point3D p = stack.pop();
			int px = (int) p.x;
			int py = (int) p.y;
			if (px >= 0 && py >= 0 && px < detector.mask.width && py < detector.mask.height
					&& visited.unsafe_get(px, py) != 255) {
				visited.unsafe_set(px, py, 255);
				minX = Math.min(minX, px);
				minY = Math.min(minY, py);
				maxX = Math.max(maxX, px);
				maxY = Math.max(maxY, py);
				// filled area larger than half the region in both directions
				if (maxX - minX > detector.cropRect.width * 0.5 && maxY - minY > detector.cropRect.height * 0.5) {
					throw new DetectionAbortedException();
				}
				if (detector.mask.unsafe_get(px, py) == 0) {
					filled.unsafe_set(px, py, 255);
					stack.add(new Point3D(px - 1, py));
					stack.add(new Point3D(px, py - 1));
					stack.add(new Point3D(px + 1, py));
					stack.add(new Point3D(px, py + 1));
				}
				if (++visits > maxVisits) {
					if (getInstance().debug) {
						System.out.println("#--- detectCorners(): Problem ... too many pixels visited !");
						(new Object[1])[0] = visited;
						SheetDetector.logStage("visited");
					}
					throw new DetectionAbortedException();
				}
			}
		}
		// The fill is inverted so the sheet, not the filled hole, becomes the mask.
		detector.mask = BinaryImageOps.invert(filled, null);
		if (getInstance().debugImages) {
			detector.outputImage = new GrayU8(detector.source.getWidth(), detector.source.getHeight());
			for (int row = 0; row < detector.maxY - detector.minY; row++) {
				for (int col = 0; col < detector.maxX - detector.minX; col++) {
					// Mask coordinates are offset by the crop and the region to place them on a
					// full-size debug image.
					detector.outputImage.unsafe_set(detector.minX + col + detector.cropRect.x,
							detector.minY + row + detector.cropRect.y, detector.mask.unsafe_get(col, row));
				}
			}
			detector.outputImage = BinaryImageOps.dilate4(detector.outputImage, 10, null);
		}
		PixelMath.multiply(detector.mask, 255.0, detector.mask);
		if (getInstance().debug) {
			(new Object[1])[0] = detector.mask;
			SheetDetector.logStage("seg2");
		}

		// try each corner finder until one succeeds
		for (CornerFinder finder : detector.cornerFinders) {
			finder.cancelled = false;
		}
		int index = 0;
		// The first finder that succeeds wins; the index records which one. If none succeeds, the
		// detection aborts.
		boolean found = false;
		for (CornerFinder finder : detector.cornerFinders) {
			detector.counter = index++;
			if (finder.findCorners(detector.mask, corners)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new DetectionAbortedException();
		}

		// back to full image coordinates
		for (Point3D p : corners) {
			// Corners come back in mask coordinates and are moved to image coordinates before
			// sorting.
			p.setXY(detector.cropRect.x + detector.minX + p.x, detector.cropRect.y + detector.minY + p.y);
		}
		CornerSorter.sortCorners(corners);
		int width = detector.source.getWidth();
		detector.source.getHeight();
		PointScaler.scale(corners, SheetDetector.sigmaForWidth(width));

		// start from the corner that ends the shortest side
		int count = corners.length;
		float shortest = Float.MAX_VALUE;
		int first = 0;
		// first is the end point of the shortest side, so corners 0 and 3 form that side, e.g. a
		// shortest side from 2 to 3 makes old corner 3 the new corner 0.
		for (int i = 0; i < count; i++) {
			int next = (i + 1) % count;
			float side = corners[i].distanceTo(corners[next]);
			if (side < shortest) {
				shortest = side;
				first = next;
			}
		}
		// Copying the references first lets the array be rotated in place without overwriting
		// entries still needed.
		Point3D[] copy = new Point3D[count];
		for (int i = 0; i < count; i++) {
			copy[i] = corners[i];
		}
		corners[0] = copy[first];
		corners[1] = copy[(first + 1) % count];
		corners[2] = copy[(first + 2) % count];
		corners[3] = copy[(first + 3) % count];

		if (getInstance().debug) {
			System.out.println("#--- Detect page [ corners ] ");
			for (Point3D p : corners) {
				System.out.println("  - " + p.toString());
			}
		}
		{
			// orient the z axis along the start point direction
			if (this.sheetState.startPoint != null) {
				Point3D cZ = new Point3D(this.sheetState.startPoint.x, this.sheetState.startPoint.y)
						.normalize();
				Point3D cX = new Point3D(this.corners[3])
						.subtract(this.corners[0])
						.normalize();

				// If the 0-to-3 edge points away from the start point, the order is rotated so
				// that edge lines up with z.
				if (cZ.dot(cX) < 0.0F) {
					if (debug) {
						System.out.println("#--- Switching z axis direction");
					}
					ArrayRotator.rotate(this.corners);
				}
			}
		}
		// Check whether perspective is ambiguous
		this.ambiguous = PerspectiveCheck.isAmbiguous(this.corners);

		if (debug) {
			System.out.println("#--- Detected corners");
			for (Point3D p : this.corners) {
				System.out.println("#--- | " + p.toString());
			}
		}

		// Check whether perspective is ambiguous
		this.ambiguous = PerspectiveCheck.isAmbiguous(this.corners);
		if (debug) {
			if (this.ambiguous) {
				System.out.println("#--- Perspective seems ambiguous !");
			}
			for (int i = 0; i < this.corners.length; i++) {
				Point3D A = this.corners[i];
				Point3D B = this.corners[(i + 1) % this.corners.length];
				System.out.println("#--- D[" + i + "] "
						+ A.distanceTo(B));
			}
			System.out.println("#--- ");
		}

		// Returns the shared array, so the next call overwrites what callers hold.
		return this.corners;

	}

	// : Pipeline

	/**
	 * Walk the cached entries stored under the given key
	 * @param contextName
	 *            cache key
	 */
	public final void drainCache(String contextName, Object... values) {
		if (this.imageCache.values.containsKey(contextName)) {
			for (
					@SuppressWarnings("unused")
					Object item : this.imageCache.values.get(contextName)
			) {

			}
		}
	}

	/**
	 * On by default, and initialize sets it true again.
	 */
	public boolean debug = true;
	/** current corners */
	public Point3D[] corners;
	/** model corner points */
	public Point3D[] sheetCorners; // to be allocated
	public final PropertyStore imageCache = new PropertyStore();

	/** Sheet state. */
	public final CameraPoseState sheetState = new CameraPoseState();

	/** The main detection context. */
	public final SheetDetector detectionContext = new SheetDetector();

	/** Size of the original image. */
	public Sized imageSize = null;

	/** Whether or not output pose is ambiguous */
	public boolean ambiguous = false;

	/** Whether to build debug images. */
	public boolean debugImages = false;

	/** Whether the module is configured to work */
	public boolean ready;

	/**
	 * Built by getInstance; whoever releases the detector clears it.
	 */
	public static PageDetector instance;

}
