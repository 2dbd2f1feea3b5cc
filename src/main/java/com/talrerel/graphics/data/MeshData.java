/*
 * Plain data for one mesh: a flat vertex array described by attributes, and parts that each draw
 * with their own indices and primitive kind.
 */
package com.talrerel.graphics.data;

import com.talrerel.collection.InnerArray;
import com.talrerel.math.vector.vec2.Vector2;

/**
 * Vertices of a mesh with their layout, and the parts that index into them.
 */
public final class MeshData {
    public static final class MeshPart2 {
        /** Primitive kinds, numbered as their GL modes. */
        public static final class PrimitiveType {
            /**
             * TRIANGLE_LIST is only another name for TRIANGLES (4).
             */
            public static final int POINTS = 0, LINES = 1, LINE_LOOP = 2, LINE_STRIP = 3, TRIANGLES = 4,
                    TRIANGLE_STRIP = 5, TRIANGLE_FAN = 6, TRIANGLE_LIST = TRIANGLES;
        }

        public String id;
        public int primitiveType;
        /**
         * Indices are 16-bit shorts, which bounds how many vertices one part can address.
         */
        public short[] indices;
        public Vector2 uvScale;
    }

    public String id;
    public VertexFormat[] attributes;
    public float[] vertices;
    public InnerArray<MeshPart2> parts;
}
