/*
 * Holds the points of the shape being edited and the tolerance used to pick them. setPoints,
 * insertPoint, removePoint and a successful setPointPosition each notify the optional listener.
 * The list object is never replaced, so anyone holding points sees every change. Tolerance scales
 * with screen density, zoom and scale factor, and is recomputed only by updateTolerance.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay.listener;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all map coordinates-related methods for the shape being edited.
 */
public final class ShapeModel implements Disposable {

    /**
     * Assigning zoom directly leaves tolerance stale until updateTolerance runs.
     */
    public float zoom = 1;
    private float scaleFactor = 1;
    /**
     * Set according to the map scale and screen density.
     */
    private int tolerance;
    public final List<Vector2> points;
    /** Notified whenever the points change. */
    public final ModelListener listener;

    public final void setScaleFactor(final float scaleFactor) {
        this.scaleFactor = scaleFactor;
        updateTolerance();
    }

    public final void updateTolerance() {
        // Density 1.5, zoom 0.5 and scale 1 give 22.5, truncated to 22; Gdx.graphics must already
        // be set when this runs.
        this.tolerance = (int) (30 * Gdx.graphics.getDensity() * zoom * scaleFactor);
    }

    public interface ModelListener {
        void onChanged();
    }

    public ShapeModel(final ModelListener listener) {
        this.points = new ArrayList<>();
        this.listener = listener;
        updateTolerance();
    }

    public final void setPoints(final List<Vector2> points) {
        this.points.clear();
        this.points.addAll(points);
        if (listener != null) {
            listener.onChanged();
        }
    }

    private static double squaredDistance(
        final double x1, final double y1, final double x2, final double y2
    ) {
        double x = x1 - x2;
        double y = y1 - y2;
        return x * x + y * y;
    }

    public static double distanceToSegment(
        final Vector2 input,
        final Vector2 pointA,
        final Vector2 pointB,
        final boolean round
    ) {
        double length = squaredDistance(pointA.x, pointA.y, pointB.x, pointB.y);
        // All results are squared distances; the zero-length guard applies only when round is
        // false.
        if (!round && Double.valueOf(length).compareTo((double) 0) == 0) {
            return squaredDistance(input.x, input.y, pointA.x, pointA.y);
        }

        // u is the projection parameter along A to B: with A(0,0) and B(10,0), input (5,3) gives u
        // 0.5, projection (5,0) and 9, while input (-2,0) gives u -0.2 and the squared distance to
        // A, 4.
        double u =
            ((input.x - pointA.x) * (pointB.x - pointA.x)
            + (input.y - pointA.y) * (pointB.y - pointA.y))
            / length;

        // Are we outside the segment?
        if (!round && u < 0) {
            return squaredDistance(input.x, input.y, pointA.x, pointA.y);
        } else if (!round && u > 1) {
            return squaredDistance(input.x, input.y, pointB.x, pointB.y);
        }

        Vector2 projection =
            new Vector2((float) (pointA.x + u * (pointB.x - pointA.x)),
                        (float) (pointA.y + u * (pointB.y - pointA.y)));

        // Round mode returns how far the projection lies from the nearer endpoint, squared, so
        // (5,3) gives 25.
        return round
            ? Math.min(
                squaredDistance(pointA.x, pointA.y, projection.x, projection.y),
                squaredDistance(pointB.x, pointB.y, projection.x, projection.y))
            : squaredDistance(input.x, input.y, projection.x, projection.y);
    }

    public final void insertPoint(final Vector2 mapCoordinates, final int index) {
        points.add(index, mapCoordinates);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public final Vector2 removePoint(final int index) {
        Vector2 previous = points.remove(index);
        if (listener != null) {
            listener.onChanged();
        }
        return previous;
    }

    public final int findPointIndex(final Vector2 pointPos) {
        for (int i = 0; i < points.size(); i++) {
            // The first point within tolerance, inclusive, wins, so among overlapping points the
            // lowest index is returned; -1 means none is close enough.
            if (points.get(i).dst(pointPos) <= tolerance) {
                return i;
            }
        }
        return -1;
    }

    public final Vector2 getPoint(final int pointIndex) {
        if (pointIndex >= 0 && pointIndex < points.size()) {
            return points.get(pointIndex);
        }
        return null;
    }

    public final void setPointPosition(final int pointIndex, final int x, final int y) {
        Vector2 position = getPoint(pointIndex);
        if (position != null) {
            // Moves the shared Vector2 in place; an invalid index changes nothing and sends no
            // notification.
            position.set(x, y);
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public final List<Vector2> getClosedOutline() {
        List<Vector2> outline = new ArrayList<>(points);
        if (outline.size() > 2) {
            // Three points give four entries whose last is the same object as the first; two or
            // fewer come back as a plain copy.
            outline.add(outline.get(0)); // Link last point to the first one.
        }
        return outline;
    }

    @Override
    public final void dispose() {
        // Clears the points without notifying the listener.
        points.clear();
    }
}
