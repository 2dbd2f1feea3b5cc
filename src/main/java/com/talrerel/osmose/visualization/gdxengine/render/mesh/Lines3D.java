/*
 * Collects independent line segments, plus any queued ellipse arcs, and bakes them into one
 * single-colour GL_LINES mesh when build runs. Segments only accumulate through the add methods
 * and become geometry at build time. The line width is written into the instance's render settings
 * both during build and again on every draw, so width changes need no rebuild.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.poi.LineSegment;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class Lines3D extends ModelRenderer {

    public float lineWidth = 4.0F;

    protected Color color;

    /**
     * Segments keep the caller's vector references rather than copies, so changes to those vectors
     * before build appear in the mesh. After build the geometry is fixed.
     */
    protected final Array<Segment> segments = new Array<>();

    private final Array<Ellipse> ellipses = new Array<>();

    public final void setColor(Color color) {
        this.color = color;
    }

    public final void addSegment(Vector3 start, Vector3 end) {
        Segment segment = new Segment();
        segment.start = start;
        segment.end = end;
        this.segments.add(segment);
    }

    /**
     * Takes the endpoints of the given segment as they stand, sharing the same vector objects.
     */
    public final void addSegmentFrom(LineSegment segment) {
        Segment lines = new Segment();
        lines.start = segment.start;
        lines.end = segment.end;
        this.segments.add(lines);
    }

    public final void build() {
        // When nothing is queued, build returns without touching any model or instance built
        // earlier.
        if (this.segments.size > 0 || this.ellipses.size > 0) {
            ModelBuilder builder = new ModelBuilder();
            builder.begin();
            MeshPartBuilder part = builder.part(
                "lines",
                1,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.ColorPacked | VertexAttributes.Usage.Normal,
                new Material(ColorAttribute.createDiffuse(this.color))
            );
            // The vertex colour is set as well as the material diffuse, so the packed colour
            // attribute carries the same colour.
            part.setColor(this.color);

            for (Segment segment : this.segments) {
                part.line(segment.start, segment.end);
            }

            for (Ellipse ellipse : this.ellipses) {
                // Passing size for every width and height argument makes the shape circular. The
                // arc runs from startAngle to endAngle around the given axis, with the stated
                // number of divisions.
                part.ellipse(
                    ellipse.size,
                    ellipse.size,
                    ellipse.size,
                    ellipse.size,
                    ellipse.divisions,
                    ellipse.center.x,
                    ellipse.center.y,
                    ellipse.center.z,
                    ellipse.axis.x,
                    ellipse.axis.y,
                    ellipse.axis.z,
                    ellipse.startAngle,
                    ellipse.endAngle
                );
            }

            this.builtModel = new GdxBuiltModel(builder.end(), "internal_Lines3D");
            this.instance = new SceneModelInstance(this.builtModel);
            ((RenderSettings) this.instance.userData).detailDistance = this.lineWidth;
        }

    }

    @Override
    public final void drawModels(ModelBatch modelBatch, Environment environment) {
        if (this.instance != null) {
            // Unlike LineStrip3D, this method calls the parent draw even when instance is null,
            // and the parent then performs its own null check.
            if (this.instance.userData == null) {
                this.instance.userData = new RenderSettings();
            }

            ((RenderSettings) this.instance.userData).detailDistance = this.lineWidth;
        }

        super.drawModels(modelBatch, environment);
    }

    private static final class Ellipse {

        public float size;
        public int divisions;
        public Vector3 center;
        public Vector3 axis;
        public float startAngle;
        public float endAngle;

        private Ellipse() {}
    }

    protected static final class Segment {

        public Vector3 start;
        public Vector3 end;

        protected Segment() {}
    }
}
