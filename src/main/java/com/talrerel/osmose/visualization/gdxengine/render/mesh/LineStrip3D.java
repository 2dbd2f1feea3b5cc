/*
 * Builds a dashed straight line between two points as a single-colour GL_LINES mesh, and draws it
 * with a line width passed through the instance's render settings. build must run before drawing
 * produces anything, because drawModels skips a null instance.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class LineStrip3D extends ModelRenderer {

    /**
     * Copied into the instance's RenderSettings.detailDistance on every draw, so changing it takes
     * effect without a rebuild. The default is 4.
     */
    public float lineWidth;
    private Vector3 start;
    private Vector3 end;
    private float gap;
    private float dashLength;
    private Color color;

    public LineStrip3D(Vector3 from, Vector3 to, Color color) {
        this.lineWidth = 4.0F;
        this.start = from;
        this.end = to;
        this.gap = 10.0F;
        this.dashLength = 30.0F;
        this.color = color;
    }

    public final void build() {
        if (this.start != null) {
            ModelBuilder builder = new ModelBuilder();
            builder.begin();
            // Primitive type 1 is GL_LINES, so each line call adds one two-vertex segment.
            MeshPartBuilder part = builder.part(
                "lines",
                1,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.ColorPacked | VertexAttributes.Usage.Normal,
                new Material(new Attribute[] { ColorAttribute.createDiffuse(this.color) })
            );
            part.setColor(this.color);
            int i = 0;
            // Dashes are counted in whole periods of dash plus gap. For example, with a distance
            // of 100, a dash of 30 and a gap of 10, there are 2 periods, so lines cover 0–30 and
            // 40–70. s then sits at 80, and the closing line runs from 80 to the end at 100. Below
            // one period no dash is drawn, and the closing line spans the whole distance.
            int dashes = (int) (this.start.dst(this.end) / (this.gap + this.dashLength));
            Vector3 change = this.end.cpy().sub(this.start).setLength(this.dashLength + this.gap);
            Vector3 s = new Vector3(this.start);
            Vector3 f = new Vector3(this.start).add(change.cpy().setLength(this.dashLength));

            for (; i < dashes; ++i) {
                part.line(s, f);
                s.add(change);
                f.add(change);
            }

            part.line(s, this.end);
            this.builtModel = new GdxBuiltModel(builder.end(), "internal_LineStrip3D");
            this.instance = new SceneModelInstance(this.builtModel);
        } else {
            Gdx.app.error("LineStrip3D", "from vector is null, line not valid");
        }

    }

    @Override
    public final void drawModels(ModelBatch modelBatch, Environment environment) {
        if (this.instance != null) {
            // The settings object is created on the first draw. It is needed here because build
            // does not attach one.
            if (this.instance.userData == null) {
                this.instance.userData = new RenderSettings();
            }

            ((RenderSettings) this.instance.userData).detailDistance = this.lineWidth;
            super.drawModels(modelBatch, environment);
        }

    }
}
