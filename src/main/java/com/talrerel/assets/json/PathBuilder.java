/*
 * Collects point lists from parser callbacks. onStart opens an empty list with the cursor at the
 * origin, point callbacks append to it, and onEnd stores it in paths. Callbacks routed through
 * onDrag add the cursor to their arguments, those routed through onRotate use them as given, and
 * each added point becomes the new cursor. flipY negates y on every stored point in place.
 */
package com.talrerel.assets.json;

import com.badlogic.gdx.utils.Array;
import com.talrerel.math.vector.vec2.Vector2;

/**
 * Array of points builder implementation for the path parser.
 *
 * @see PathParser
 * @see NoOpListener
 */
public final class PathBuilder extends NoOpListener {
    final Array<Array<Vector2>> paths = new Array<>();
    private final Vector2 cursor = new Vector2();
    private Array<Vector2> currentPath;

    public final void flipY() {
        for (final Array<Vector2> path : paths) {
            for (final Vector2 point : path) {
                point.y *= -1f;
            }
        }
    }

    private void addPoint(final Vector2 point) {
        currentPath.add(point);
        cursor.setXY(point.x, point.y);
    }

    @Override
    public final void onStart() {
        // Must run before any point callback, because until then currentPath is null.
        currentPath = new Array<>();
        cursor.set(0f, 0f);
    }

    @Override
    public final void onEnd() {
        paths.add(currentPath);
    }

    @Override
    public final void onDrag(final float x, final float y) {
        // Relative step: with the cursor at (2, 3), onDrag(1, -1) appends (3, 2), which then
        // becomes the cursor.
        final Vector2 point = new Vector2(x, y);
        final float translateX = cursor.x;
        final float translateY = cursor.y;
        point.x += translateX;
        point.y += translateY;
        addPoint(point);
    }

    @Override
    public final void onRotate(final float x, final float y) {
        final Vector2 point = new Vector2(x, y);
        addPoint(point);
    }

    @Override
    public final void onMove(final float x, final float y) {
        onDrag(x, y);
    }

    @Override
    public final void onReset() {
        // Appends a copy of the first point, not the same object, so flipY negates each stored
        // point once; a shared reference would be flipped twice and come out unchanged.
        addPoint(currentPath.first().copy());
    }

    @Override
    public final void onPinch(final float elipseRadiusX, final float ellipseRadiusY) {
        onRotate(elipseRadiusX, ellipseRadiusY);
    }

    @Override
    public final void onScale(final float factor) {
        onDrag(factor, 0f);
    }

    @Override
    public final void onZoom(final float x) {
        onRotate(x, cursor.y);
    }

    @Override
    public final void onTilt(final float y) {
        onDrag(0f, y);
    }

    @Override
    public final void onCancel() {
        onRotate(0, cursor.y);
    }
}
