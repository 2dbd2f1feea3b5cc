/*
 * Wraps a mesh that an ExtrusionFactory produces from a path, height, side count and material as a
 * scene model instance.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.utils.Array;
import com.talrerel.extrusion.ExtrusionFactory;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class ExtrudedProfile extends ShaderAssetHolder {

  /**
   * The model and instance are built once, at construction; this class declares no refresh to
   * rebuild them.
   */
  public ExtrudedProfile(
      final ExtrusionFactory extrusionFactory,
      final Array<Vector32> path,
      final float height,
      final int sides,
      final Material material,
      final boolean straightTopAndBottom) {
    builtModel =
        new GdxBuiltModel(
            extrusionFactory.extrude(path, height, material, sides, straightTopAndBottom),
            "internal_profileExtruded");
    instance = new SceneModelInstance(builtModel);
  }
}
