/*
 * Builds a libGDX arrow mesh between two fixed points and wraps it as a scene instance for the
 * renderer base class. The arrow cannot be drawn until refresh has run, and each refresh call
 * rebuilds both builtModel and instance from scratch.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.helpers.RenderException;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class Arrow3D extends ModelRenderer {
  private final Vector3 start;
  private final Vector3 end;
  private Material material;

  public Arrow3D(Vector3 start, Vector3 end, Material material) {
    super();
    this.start = start;
    this.end = end;
    this.material = material;
  }

  /**
   * Throws at once when no material is set. Otherwise asks ModelBuilder.createArrow for a new
   * model from the start and end coordinates, with 0.2 as cap length, 0.5 as stem thickness, 20
   * divisions and 4 as the primitive type, using position, unpacked color and normal vertex data.
   */
  public final void refresh() {
    if (material == null) throw new RenderException("Arrow3D material missing");
    final ModelBuilder modelBuilder = new ModelBuilder();

    builtModel =
        new GdxBuiltModel(
            modelBuilder.createArrow(
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                0.2f,
                0.5f,
                20,
                4,
                material,
                VertexAttributes.Usage.Position
                    | VertexAttributes.Usage.ColorUnpacked
                    | VertexAttributes.Usage.Normal),
            "internal_arrow");
    // The instance wraps the newly built model, so it has to be created after builtModel.
    instance = new SceneModelInstance(builtModel);
  }
}
