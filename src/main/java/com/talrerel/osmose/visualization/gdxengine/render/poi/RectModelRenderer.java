/*
 * Collects flat, coloured rectangles into a single ModelBuilder model and then wraps it for the
 * scene renderer. Calls must come in this order: the constructor begins the builder, addRect may
 * be called any number of times, and build then ends the builder and creates builtModel and
 * instance once.
 */
package com.talrerel.osmose.visualization.gdxengine.render.poi;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.ModelRenderer;

public final class RectModelRenderer extends ModelRenderer {
  private final ModelBuilder builder;

  public RectModelRenderer() {
    super();
    this.builder = new ModelBuilder();
    // The builder stays open from construction until build, which is what allows addRect to keep
    // adding parts.
    this.builder.begin();
    this.renderFlags = 2;
  }

  public final void addRect(final Vector3 bottomLeft, final Vector3 topRight, final Color color) {
    // The four corners are placed in the z = 0 plane, so the z values of both arguments are
    // ignored.
    final Vector3 v00 = new Vector3(bottomLeft.x, bottomLeft.y, 0.0f);
    final Vector3 v2 = new Vector3(topRight.x, bottomLeft.y, 0.0f);
    final Vector3 v3 = new Vector3(topRight.x, topRight.y, 0.0f);
    final Vector3 v4 = new Vector3(bottomLeft.x, topRight.y, 0.0f);
    // Each rectangle becomes its own part named shape_rect, with its own material. The part uses
    // triangles (GL 4) and position plus normal attributes (9). Blending is standard alpha
    // (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA), and depth function 0 turns off depth testing.
    final MeshPartBuilder part = this.builder.part("shape_rect", 4, 9L, new Material(ColorAttribute.createDiffuse(color), new BlendingAttribute(770, 771), new DepthTestAttribute(0)));
    // The corners are passed top-left, top-right, bottom-right, bottom-left, with a copy of +Z as
    // the normal so the shared Vector3.Z constant cannot be changed through the builder.
    part.rect(v4, v3, v2, v00, Vector3.Z.cpy());
  }

  public final void build() {
    // Ends the builder, so any rectangle meant for this model must already have been added.
    this.builtModel = new GdxBuiltModel(this.builder.end(), "internal_shape2D");
    this.instance = new SceneModelInstance(this.builtModel);
  }
}
