/*
 * Extrudes a closed 10 by 20 rectangle by 5 and checks the built mesh. The first test checks the
 * vertex count and the bounding box, and the second checks that every side-wall triangle is wound
 * to agree with its stored normal.
 */
package com.talrerel.extrusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.math.vector.vec3.Vector32;

import org.junit.Test;

public class ExtrusionFactoryTest {
    @Test
    public void extrudesClosedOutlineIntoCapsAndSides() {
        HeadlessGdx.start();
        Array<Vector32> square = new Array<>();
        // The first point is repeated at the end to close the outline, so 5 points describe 4
        // sides.
        for (float[] p : new float[][] {{0, 0}, {10, 0}, {10, 20}, {0, 20}, {0, 0}}) {
            square.add(new Vector32(p[0], p[1], 0));
        }
        Model model = new ExtrusionFactory(null).extrude(square, 5, new Material("panel"),
            ExtrusionFactory.ShadowSide.DOWN, false);

        // Two caps of 5 points, then 4 corners for each of the 4 sides.
        assertEquals(26, model.meshes.first().getNumVertices());
        BoundingBox box = model.calculateBoundingBox(new BoundingBox());
        assertEquals(10f, box.getWidth(), 1e-5f);
        assertEquals(20f, box.getHeight(), 1e-5f);
        // The depth is the extrusion distance of 5, along z.
        assertEquals(5f, box.getDepth(), 1e-5f);
    }

    @Test
    public void sideWallsFaceTheWayOfTheirNormals() {
        HeadlessGdx.start();
        Array<Vector32> square = new Array<>();
        for (float[] p : new float[][] {{0, 0}, {10, 0}, {10, 20}, {0, 20}, {0, 0}}) {
            square.add(new Vector32(p[0], p[1], 0));
        }
        Mesh mesh = new ExtrusionFactory(null).extrude(square, 5, new Material("panel"),
            ExtrusionFactory.ShadowSide.DOWN, false).meshes.first();
        // getVertexSize is in bytes, so dividing by 4, the size of a float, gives the floats per
        // vertex.
        int stride = mesh.getVertexSize() / 4;
        float[] v = new float[mesh.getNumVertices() * stride];
        mesh.getVertices(v);
        short[] indices = new short[mesh.getNumIndices()];
        mesh.getIndices(indices);

        // The side walls are the last 4 quads, 2 triangles each; position then normal per vertex.
        for (int t = indices.length - 24; t < indices.length; t += 3) {
            int a = indices[t] * stride, b = indices[t + 1] * stride, c = indices[t + 2] * stride;
            Vector32 ab = new Vector32(v[b] - v[a], v[b + 1] - v[a + 1], v[b + 2] - v[a + 2]);
            Vector32 ac = new Vector32(v[c] - v[a], v[c + 1] - v[a + 1], v[c + 2] - v[a + 2]);
            Vector32 face = ab.cpy().cross(ac);
            // Dots the face normal ab x ac with the normal stored at vertex a, floats 3 to 5. A
            // positive result means the triangle runs counter-clockwise when seen from the side
            // its normal points to.
            float dot = face.x * v[a + 3] + face.y * v[a + 4] + face.z * v[a + 5];
            assertTrue("triangle " + t / 3 + " winds against its normal", dot > 0);
        }
    }
}
