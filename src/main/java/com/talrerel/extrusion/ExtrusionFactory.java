/*
 * Builds a libGDX Model holding an extruded prism from a planar outline of points. The outline's
 * x,y pairs are ear-clip triangulated into a front cap; the same triangles, offset by Vector32.Z
 * scaled by depth and wound the other way, form the back cap; then each pair of consecutive
 * outline points gets a side quad with its own normal and a U range taken from its share of
 * OutlineUtils.length. Every position also grows a bounding box, which, when valid with a texture
 * present and withShadow set, yields a second "shadow_plane" part. One MeshBuilder is reused: each
 * part needs its own begin, part and end before modelBuilder.part, and modelBuilder.end runs once
 * at the return.
 */
package com.talrerel.extrusion;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ShortArray;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.core.engine.util.OutlineUtils;

/**
 * Class allowing the creation of a {@link Model} that contains an extrusion mesh with triangle caps and both side of
 * the extruded side surface.
 */
public final class ExtrusionFactory
{
    /** Texture associated to the shadow plane of the generated model. */
    private Texture texture;

    //	Constructor.
    public ExtrusionFactory(Texture t)
    {   texture = t; }

    /**
     * Creates the extruded model and return it.
     * @param outline The outline which will be used to create the caps and extruded side.
     * @param depth The depth of the extruded side surface.
     * @param materialOriginal The material used for the mesh.
     * @param shadowSide The side of the shadow plane, one of {@link ShadowSide}.
     * @param withShadow Value indicating if the new model will have a shadow plane.
     * @return A new extruded model with up and down caps and both sides of the extruded surface.
     */
    public final Model extrude(Array<Vector32> outline,
                               float depth,
                               final Material materialOriginal,
                               int shadowSide,
                               boolean withShadow)
    {
        BoundingBox extendedBoundingBox = new BoundingBox();
        // inf() starts the box inverted, so the first ext call snaps it to that point instead of
        // also enclosing the origin.
        extendedBoundingBox.inf();

        ModelBuilder modelBuilder = new ModelBuilder();
        MeshBuilder meshBuilder = new MeshBuilder();
        modelBuilder.begin();
        // Only the reference is taken; the caller's Material object is the one attached to the
        // extrusion part.
        Material material = materialOriginal;
        // Every meshBuilder.vertex call below passes 14 floats in this attribute order: position
        // 3, normal 3, binormal 3, tangent 3, UV 2.
        meshBuilder.begin(new VertexAttributes(
                VertexAttribute.Position(),
                VertexAttribute.Normal(),
                VertexAttribute.Binormal(),
                VertexAttribute.Tangent(),
                VertexAttribute.TexCoords(0)), GL20.GL_TRIANGLES);

        // 	First step, put bought triangulated vertices on sides of the extrusion.
        meshBuilder.part("extrusion", GL20.GL_TRIANGLES);

        //	Create triangulation.
        float[] vertices = new float[outline.size * 2];
        // Flattens the outline to x,y pairs, ignoring z, so the triangulation treats the outline
        // as projected onto the XY plane; (0,0),(1,0),(1,1) becomes [0,0,1,0,1,1].
        int index = 0;
        for (int i = 0; i < outline.size; ++i)
        {
            vertices[index++] = outline.get(i).x;
            vertices[index++] = outline.get(i).y;
        }
        // The result holds three outline indices per triangle. Because the front cap vertices are
        // the first ones added after begin, they get indices 0 to n-1, so these indices can be
        // used directly as mesh indices.
        ShortArray trianglePoly = new EarClippingTriangulator().computeTriangles(vertices);

        //	Add all vertices and triangles to the mesh.
        for (int i = 0; i < outline.size; ++i)
        {
            Vector32 currentVertex = outline.get(i);
            // Front cap vertex: normal -Z, binormal +X, tangent -Y and UV (0,0), shared by all cap
            // vertices.
            meshBuilder.vertex(currentVertex.x, currentVertex.y, currentVertex.z,
                    0, 0, -1,
                    1, 0, 0,
                    0, -1, 0,
                    0, 0);
            extendedBoundingBox.ext(currentVertex.x, currentVertex.y, currentVertex.z);
        }
        // Java evaluates arguments left to right, so the three post-increments read one triangle's
        // indices in their stored order.
        for (int i = 0; i < trianglePoly.size; )
            meshBuilder.triangle(trianglePoly.get(i++), trianglePoly.get(i++), trianglePoly.get(i++));

        //	Repeat for the depth.
        for (int i = 0; i < outline.size; ++i)
        {
            // Back cap vertex i lands at mesh index n + i, directly after the n front cap
            // vertices.
            Vector32 currentVertex = new Vector32(
                    outline.get(i).cpy()
                    .add(Vector32.Z.cpy()
                            .scl(depth)));
            // Normal, binormal and tangent are the front cap's vectors negated, since this cap
            // faces +Z.
            meshBuilder.vertex(currentVertex.x, currentVertex.y, currentVertex.z,
                    0, 0, 1,
                    -1, 0, 0,
                    0, 1, 0,
                    0, 0);
            extendedBoundingBox.ext(currentVertex.x, currentVertex.y, currentVertex.z);
        }
        // Adding outline.size moves each index to the back cap, and reading i+2, i+1, i reverses
        // the winding; with n = 4, triangle (0,1,2) becomes (6,5,4).
        for (int i = 0; i < trianglePoly.size; i += 3)
            meshBuilder.triangle(
                    (short) (outline.size + trianglePoly.get(i + 2)),
                    (short) (outline.size + trianglePoly.get(i + 1)),
                    (short) (outline.size + trianglePoly.get(i)));

        //	Second part, add the surface of the extruded area, with 2 triangles.
        Vector32 extrusionVector = Vector32.Z.cpy().scl(depth);
        // Holds one normal per segment, n - 1 in all: the normalized direction from point i to i+1
        // crossed with the extrusion direction; a segment along +X gives X × Z = -Y.
        Array<Vector32> normalsArray = new Array<>();
        for (int i = 0; i < outline.size - 1; ++i)
            normalsArray.add(outline.get(i + 1).cpy()
                    .sub(outline.get(i).cpy()).normalize().cross(extrusionVector.cpy().normalize()).normalize());

        // 	Modify UV.
        float outlineLength = OutlineUtils.length(outline);
        // uvRate is the V coordinate of the far edge, so with depth 2 and an outline length of 10
        // the sides reach V = 0.2, keeping the texel scale equal along and across the sides.
        float depthLength = extrusionVector.length();
        float uvRate = depthLength / outlineLength;
        // U starts at 1 and is lowered by each segment's share of the outline length, so the sides
        // run from U = 1 down toward 0.
        float mu = 1f;

        // Only consecutive pairs are joined, so n points give n - 1 side quads.
        for (int i = 0; i < outline.size - 1; ++i)
        {
            Vector32 normalAverage, previousNormal, nextNormal;
            // Index n - 2 is the last segment normal, so for i = 0 the previous normal wraps to
            // it; the next normal wraps to index 0 on the last segment.
            previousNormal = normalsArray.get(i > 0 ? i - 1 : outline.size - 2);
            normalAverage = normalsArray.get(i);
            nextNormal = (i < outline.size - 2 ? normalsArray.get(i + 1) : normalsArray.get(0));

            //	Create triangles.
            Vector32 verticesNormal = normalAverage.cpy();
            Vector32 verticesNormal2 = normalAverage.cpy();
            Vector32 verticesTangent = new Vector32((byte) 0);
            Vector32 verticesBinormal = new Vector32((byte) 0);

            // The segment runs from point i+1 back to point i; binormal and tangent are the
            // segment normal crossed with it.
            Vector32 segment = outline.get(i).cpy().sub(outline.get(i + 1)).normalize();
            verticesBinormal = verticesNormal.cpy().cross(segment).normalize();
            verticesTangent = verticesNormal2.cpy().cross(segment).normalize();

            // This quad's U width; a segment 3 long on an outline 10 long gives mw = 0.3.
            float mw = outline.get(i).cpy().dst(outline.get(i + 1)) / outlineLength;

            // Holds the four mesh indices returned by vertex, in bottom-start, top-start, top-end,
            // bottom-end order.
            short rvi[] = new short[4];

            //	Compute: position, normal, binormal (segment), tangent, uv.
            Vector32 p1 = outline.get(i).cpy();
            // The segment direction fills the binormal attribute and verticesBinormal fills the
            // tangent attribute, as the attribute order of the layout dictates.
            rvi[0] = meshBuilder.vertex(
                    p1.x, p1.y, p1.z,
                    verticesNormal.x, verticesNormal.y, verticesNormal.z,
                    segment.x, segment.y, segment.z,
                    verticesBinormal.x, verticesBinormal.y, verticesBinormal.z,
                    mu, 0);

            // Top corner above the start point, at V = uvRate.
            Vector32 p2 = outline.get(i).cpy().add(extrusionVector);
            rvi[1] = meshBuilder.vertex(
                    p2.x, p2.y, p2.z,
                    verticesNormal.x, verticesNormal.y, verticesNormal.z,
                    segment.x, segment.y, segment.z,
                    verticesBinormal.x, verticesBinormal.y, verticesBinormal.z,
                    mu, uvRate);

            Vector32 p3 = outline.get(i + 1).cpy().add(extrusionVector);
            // mu -= mw runs before the value is passed, so both end corners get the lowered U;
            // with mu = 1 and mw = 0.3 they get 0.7, which the next segment's start corners reuse.
            rvi[2] = meshBuilder.vertex(
                    p3.x, p3.y, p3.z,
                    verticesNormal2.x, verticesNormal2.y, verticesNormal2.z,
                    segment.x, segment.y, segment.z,
                    verticesTangent.x, verticesTangent.y, verticesTangent.z,
                    mu -= mw, uvRate);

            Vector32 p4 = outline.get(i + 1).cpy();
            // Each quad adds four new vertices rather than sharing them with its neighbours, so
            // every side face keeps its own flat normal.
            rvi[3] = meshBuilder.vertex(
                    p4.x, p4.y, p4.z,
                    verticesNormal2.x, verticesNormal2.y, verticesNormal2.z,
                    segment.x, segment.y, segment.z,
                    verticesTangent.x, verticesTangent.y, verticesTangent.z,
                    mu, 0);
            // The corners are passed bottom-start, bottom-end, top-end, top-start, which sets the
            // quad winding.
            meshBuilder.rect(rvi[0], rvi[3], rvi[2], rvi[1]);

            //	Add vertices to the bounding box.
            extendedBoundingBox.ext(p1.x, p1.y, p1.z);
            extendedBoundingBox.ext(p2.x, p2.y, p2.z);
            extendedBoundingBox.ext(p3.x, p3.y, p3.z);
            extendedBoundingBox.ext(p4.x, p4.y, p4.z);
        }
        //	Saves out mesh to the model.
        modelBuilder.part(
                "Extrusion",
                meshBuilder.end(),
                GL20.GL_TRIANGLES,
                material);

        /*	Add the shadow object created from a simple BoundingBox.
         */

        if(extendedBoundingBox.isValid() && texture != null && withShadow)
        {
            // The builder is reused after end() with a smaller layout of position, normal and UV
            // only.
            meshBuilder.begin(new VertexAttributes(
                    VertexAttribute.Position(),
                    VertexAttribute.Normal(),
                    VertexAttribute.TexCoords(0)), GL20.GL_TRIANGLES);
            meshBuilder.part("shadow_plane", GL20.GL_TRIANGLES);

            //	UV parameters.
            float heightFactor = extendedBoundingBox.getHeight();

            // Only U varies: 1 on the ring at the model's box corners and 0 on the widened outer
            // ring, so the shadow texture fades across the width.
            Vector2 up = new Vector2(1, 0);
            Vector2 down = new Vector2(0, 0);

            //	Different vertices data representations.
            MeshPartBuilder.VertexInfo v1, v2, v3, v4, v5, v6, v7, v8;
            v1 = new MeshPartBuilder.VertexInfo();
            v2 = new MeshPartBuilder.VertexInfo();
            v3 = new MeshPartBuilder.VertexInfo();
            v4 = new MeshPartBuilder.VertexInfo();
            v5 = new MeshPartBuilder.VertexInfo();
            v6 = new MeshPartBuilder.VertexInfo();
            v7 = new MeshPartBuilder.VertexInfo();
            v8 = new MeshPartBuilder.VertexInfo();
            // These flags make rect write position, normal and UV from each VertexInfo.
            v1.hasUV = true;
            v1.hasNormal = true;
            v1.hasPosition = true;
            v2.hasUV = true;
            v2.hasNormal = true;
            v2.hasPosition = true;
            v3.hasUV = true;
            v3.hasNormal = true;
            v3.hasPosition = true;
            v4.hasUV = true;
            v4.hasNormal = true;
            v4.hasPosition = true;
            v5.hasUV = true;
            v5.hasNormal = true;
            v5.hasPosition = true;
            v6.hasUV = true;
            v6.hasNormal = true;
            v6.hasPosition = true;
            v7.hasUV = true;
            v7.hasNormal = true;
            v7.hasPosition = true;
            v8.hasUV = true;
            v8.hasNormal = true;
            v8.hasPosition = true;
            Vector3 bb;
            // Any value other than UP or DOWN builds no rectangles here.
            switch(shadowSide)
            {
                // bb to bb3 are the box's bottom corners captured before the box grows.
                case ShadowSide.DOWN : //	Down cap.
                    bb = extendedBoundingBox.getCorner000(new Vector3());
                    Vector3 bb1 = extendedBoundingBox.getCorner001(new Vector3());
                    Vector3 bb2 = extendedBoundingBox.getCorner100(new Vector3());
                    Vector3 bb3 = extendedBoundingBox.getCorner101(new Vector3());
                    // Extending by a cube of half-size heightFactor around each top corner widens
                    // x and z by the height on both sides while leaving min y as it is; a box x
                    // 0..2, y 0..1, z 0..4 becomes x -1..3, y 0..2, z -1..5.
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner010(new Vector3()), heightFactor);
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner011(new Vector3()), heightFactor);
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner110(new Vector3()), heightFactor);
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner111(new Vector3()), heightFactor);
                    // bb4 to bb7 are the widened bottom corners, at the same y as bb to bb3.
                    Vector3 bb4 = extendedBoundingBox.getCorner000(new Vector3());
                    Vector3 bb5 = extendedBoundingBox.getCorner001(new Vector3());
                    Vector3 bb6 = extendedBoundingBox.getCorner100(new Vector3());
                    Vector3 bb7 = extendedBoundingBox.getCorner101(new Vector3());
                    Vector3 normal = Vector3.Y.cpy();
                    v1.position.set(bb);
                    v1.normal.set(normal);
                    v1.setUV(up);
                    v2.position.set(bb1);
                    v2.normal.set(normal);
                    v2.setUV(up);
                    v3.position.set(bb3);
                    v3.normal.set(normal);
                    v3.setUV(up);
                    v4.position.set(bb2);
                    v4.normal.set(normal);
                    v4.setUV(up);
                    v5.position.set(bb4);
                    v5.normal.set(normal);
                    v5.setUV(down);
                    v6.position.set(bb5);
                    v6.normal.set(normal);
                    v6.setUV(down);
                    v7.position.set(bb7);
                    v7.normal.set(normal);
                    v7.setUV(down);
                    v8.position.set(bb6);
                    v8.normal.set(normal);
                    v8.setUV(down);
                    // Each rect joins one outer edge to the matching inner edge, giving a flat
                    // frame around the model's footprint that faces +Y.
                    meshBuilder.rect(v5, v6, v2, v1);
                    meshBuilder.rect(v6, v7, v3, v2);
                    meshBuilder.rect(v7, v8, v4, v3);
                    meshBuilder.rect(v8, v5, v1, v4);
                    break;
                // Mirrors DOWN using the top corners; extending from the bottom corners keeps max
                // y, so the outer ring stays in the top plane.
                case ShadowSide.UP : //	Up cap.
                    bb = extendedBoundingBox.getCorner010(new Vector3());
                    bb1 = extendedBoundingBox.getCorner011(new Vector3());
                    bb2 = extendedBoundingBox.getCorner110(new Vector3());
                    bb3 = extendedBoundingBox.getCorner111(new Vector3());
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner000(new Vector3()), heightFactor);
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner001(new Vector3()), heightFactor);
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner100(new Vector3()), heightFactor);
                    extendedBoundingBox.ext(extendedBoundingBox.getCorner101(new Vector3()), heightFactor);
                    bb4 = extendedBoundingBox.getCorner010(new Vector3());
                    bb5 = extendedBoundingBox.getCorner011(new Vector3());
                    bb6 = extendedBoundingBox.getCorner110(new Vector3());
                    bb7 = extendedBoundingBox.getCorner111(new Vector3());
                    // The frame on the top plane faces -Y.
                    normal = Vector3.Y.cpy().scl(-1);
                    v1.position.set(bb);
                    v1.normal.set(normal);
                    v1.setUV(up);
                    v2.position.set(bb1);
                    v2.normal.set(normal);
                    v2.setUV(up);
                    v3.position.set(bb3);
                    v3.normal.set(normal);
                    v3.setUV(up);
                    v4.position.set(bb2);
                    v4.normal.set(normal);
                    v4.setUV(up);
                    v5.position.set(bb4);
                    v5.normal.set(normal);
                    v5.setUV(down);
                    v6.position.set(bb5);
                    v6.normal.set(normal);
                    v6.setUV(down);
                    v7.position.set(bb7);
                    v7.normal.set(normal);
                    v7.setUV(down);
                    v8.position.set(bb6);
                    v8.normal.set(normal);
                    v8.setUV(down);
                    // Inner corners come first here, the reverse of the DOWN order, to match the
                    // opposite normal.
                    meshBuilder.rect(v1, v2, v6, v5);
                    meshBuilder.rect(v2, v3, v7, v6);
                    meshBuilder.rect(v3, v4, v8, v7);
                    meshBuilder.rect(v4, v1, v5, v8);
                    break;
            }
            // The blend (ZERO, SRC_COLOR) multiplies what is already drawn by the fragment color,
            // so white leaves the scene unchanged and darker texels darken it; with depth testing
            // off it is drawn regardless of depth.
            modelBuilder.part(
                    "shadow_plane",
                    meshBuilder.end(),
                    GL20.GL_TRIANGLES,
                    new Material("Material__Shadow",
                            new BlendingAttribute(GL20.GL_ZERO, GL20.GL_SRC_COLOR, 1f),
                            new DepthTestAttribute(false),
                            ColorAttribute.createDiffuse(Color.WHITE),
                            new ColorAttribute(ColorAttribute.Emissive, Color.WHITE),
                            new TextureMapAttribute(TextureMapAttribute.Ambient, texture)));
        }

        //	Saving out the model and return it.
        return modelBuilder.end();
    }

    /**
     * Represents a model vertex orientation.
     */
    public static final class Orientation
    {
        /**
         * With the class final, only code in this package can create an instance; the class only
         * holds int constants.
         */
        protected Orientation(){};

        /**
         * Clockwise model vertex orientation.
         */
        public final static int CLOCKWISE = 1;

        /**
         * Counterclockwise model vertex orientation.
         */
        public final static int COUNTERCLOCKWISE = 2;

        /**
         * values() returns a clone so callers cannot change this shared array.
         */
        private static final int[] VALUES = new int[]{CLOCKWISE, COUNTERCLOCKWISE};

        /** Returns a copy of all orientation values. */
        public static int[] values()
        {   return VALUES.clone(); }
    }

    /**
     * Side of the model's bounding box on which the shadow plane is built.
     */
    public static final class ShadowSide
    {
        protected ShadowSide(){};

        /**
         * These are the two values extrude's switch handles; any other int gives no shadow
         * geometry.
         */
        public final static int UP = 1;
        public final static int DOWN = 2;

        /**
         * values() clones this array, so it cannot be altered from outside.
         */
        private static final int[] VALUES = new int[]{UP, DOWN};

        /** Returns a copy of all shadow side values. */
        public static int[] values()
        {   return VALUES.clone(); }
    }
}
