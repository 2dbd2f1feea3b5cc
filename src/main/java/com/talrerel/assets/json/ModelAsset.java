/*
 * Holds one parsed 2D outline with its id and material id, plus static helpers for point lists.
 * createParts lifts the stored 2D points to 3D at z = 0, with an optional offset. transform,
 * oriented and bounds then work on such lists, and each builds a new array instead of reordering
 * or changing its input.
 */
package com.talrerel.assets.json;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.extrusion.ExtrusionFactory;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.math.vector.vec3.Vector32;

/**
 * A profile outline loaded by ModelAssetLoader: its id, its material id and the points of its path.
 */
public final class ModelAsset implements Disposable {
    public final String name;
    public final String materialId;
    public final Array<Vector2> model;

    public ModelAsset(final String name, final String materialId, final Array<Vector2> model) {
        this.name = name;
        this.materialId = materialId;
        this.model = model;
    }

    @Override
    public final void dispose() {
        // Empties the point array in place, so any other holder of the same array sees it empty
        // afterwards.
        model.clear();
    }

    // Static helpers for the profile outlines, worked out from their callers in the engine's
    // profile package.

    /** Extent of an outline along x, y and z (max minus min), as a vector. */
    public static Vector32 bounds(final Array<Vector32> parts) {
        // Returns before the loop because with no points the start values would give extents of
        // minus infinity.
        if (parts == null || parts.size == 0) return new Vector32((byte) 0);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // The maxima start at -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest
        // positive float, so outlines lying entirely below zero still update them.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (final Vector32 v : parts) {
            minX = Math.min(minX, v.x); maxX = Math.max(maxX, v.x);
            minY = Math.min(minY, v.y); maxY = Math.max(maxY, v.y);
            minZ = Math.min(minZ, v.z); maxZ = Math.max(maxZ, v.z);
        }
        // Example: (0,0,0), (2,3,0) and (-1,1,0) give (3, 3, 0).
        return new Vector32(maxX - minX, maxY - minY, maxZ - minZ);
    }

    /** The outline's points as 3D points (z = 0), each shifted by offset (null: no shift). */
    public static Array<Vector32> createParts(final Array<Vector2> model, final Vector32 offset) {
        final Array<Vector32> parts = new Array<>(model.size);
        for (final Vector2 p : model) {
            final Vector32 v = new Vector32(p);
            if (offset != null) v.add(offset);
            parts.add(v);
        }
        return parts;
    }

    /**
     * New outline: each point rotated by rotation, then moved by translation. Quaternion2 keeps
     * the scalar part in z and the axis in w, x, y (see Quaternion2.setFromAxisAngle).
     */
    public static Array<Vector32> transform(final Array<Vector32> parts, final Quaternion2 rotation,
                                            final Vector32 translation) {
        // libGDX's Quaternion constructor takes x, y, z, w, so this call makes rotation.z the
        // scalar part.
        final com.badlogic.gdx.math.Quaternion q =
            new com.badlogic.gdx.math.Quaternion(rotation.w, rotation.x, rotation.y, rotation.z);
        // One scratch vector is reused for every point, and q.transform rotates it in place.
        final com.badlogic.gdx.math.Vector3 t = new com.badlogic.gdx.math.Vector3();
        final Array<Vector32> out = new Array<>(parts.size);
        for (final Vector32 p : parts) {
            q.transform(t.set(p.x, p.y, p.z));
            // The translation is added after the rotation, so it is not itself rotated.
            out.add(new Vector32(t.x, t.y, t.z).add(translation));
        }
        return out;
    }

    /**
     * Copy of the outline wound in the given {@link ExtrusionFactory.Orientation} (in the xy
     * plane): reversed when its signed area has the other sign.
     */
    public static Array<Vector32> oriented(final Array<Vector32> parts, final int orientation) {
        float area = 0;
        for (int i = 0; i < parts.size; i++) {
            final Vector32 a = parts.get(i), b = parts.get((i + 1) % parts.size);
            // Shoelace sum over the x and y coordinates, wrapping from the last point to the
            // first. The square (0,0), (1,0), (1,1), (0,1) sums to 0 + 1 + 1 + 0 = 2, which is
            // positive, so it counts as counter-clockwise.
            area += a.x * b.y - b.x * a.y;
        }
        final boolean clockwise = area < 0;
        final Array<Vector32> out = new Array<>(parts.size);
        for (final Vector32 p : parts) out.add(p.cpy());
        // Zero area, from an empty, degenerate or collinear list, counts as not clockwise.
        // Requesting CLOCKWISE for the square above reverses the copy.
        if (clockwise != (orientation == ExtrusionFactory.Orientation.CLOCKWISE)) out.reverse();
        return out;
    }
}
