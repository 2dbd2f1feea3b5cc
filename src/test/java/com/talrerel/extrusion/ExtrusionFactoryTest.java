package com.talrerel.extrusion;

import static org.junit.Assert.assertEquals;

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
        assertEquals(5f, box.getDepth(), 1e-5f);
    }
}
