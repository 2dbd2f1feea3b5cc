/*
 * Sums the distances between consecutive points of an outline, treating it as an open polyline.
 */
package com.talrerel.core.engine.util;

import com.badlogic.gdx.utils.Array;
import com.talrerel.math.vector.vec3.Vector32;

/**
 * Measures outlines given as point lists.
 */
public final class OutlineUtils {
    private OutlineUtils() {}

    /** Length of the polyline through the points, in their order. */
    public static float length(Array<Vector32> outline) {
        float length = 0f;
        // A list of n points adds n - 1 distances, and fewer than two points give 0. No closing
        // segment from the last point to the first is added.
        for (int i = 0; i + 1 < outline.size; i++) {
            length += outline.get(i).dst(outline.get(i + 1));
        }
        return length;
    }
}
