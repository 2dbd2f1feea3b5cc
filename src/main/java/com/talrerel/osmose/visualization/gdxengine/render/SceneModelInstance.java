/*
 * Wraps a GdxBuiltModel in a libgdx model instance built from its model, attaches fresh
 * RenderSettings as user data with the debug flag copied from the source's animated flag, and
 * answers material and bounding-box queries by delegating to the wrapped model data.
 */
package com.talrerel.osmose.visualization.gdxengine.render;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;

/** Extends libgdx model instance to provide functionalities. */
public final class SceneModelInstance
  extends ModelInstance
  implements BuiltModel {

  // - - - - - - - - - - - - - attributes - - - - - - - - - - - - - - - - - -

  public GdxBuiltModel modelData;

  /** Material copies. */
  private final Array<MaterialModel.MaterialCopy> materialList = new Array<>();

  // - - - - - - - - - - - - - constructor - - - - - - - - - - - - - - - - - -
  public SceneModelInstance(final GdxBuiltModel source) {
    super(source.model);
    // User data must be assigned before the cast below, which would otherwise hit a null.
    this.userData = new RenderSettings();
    this.modelData = source;
    ((RenderSettings) this.userData).debug = source.animated;
  }

  @Override
  public final Vector2 getMaterialInfo(final String materialName) {
    // Answers come from the wrapped model data, not from this instance's own materials.
    return this.modelData.getMaterialInfo(materialName);
  }

  @Override
  public final BoundingBox getBoundingBox(final int i) {
    // The index is passed through unchanged to the wrapped model.
    return this.modelData.getBoundingBox(i);
  }
}
