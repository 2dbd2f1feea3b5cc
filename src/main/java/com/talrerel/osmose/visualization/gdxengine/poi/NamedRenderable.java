/*
 * Wraps a built model and its JSON path in a ModelAsset, passes it to RenderableBase, and names
 * the node after updateType.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.ModelAsset;

public final class NamedRenderable extends RenderableBase {

  public NamedRenderable(
      final GdxBuiltModel model, final String updateType, final String jsonPath) {
    super(new ModelAsset(model, jsonPath));
    this.setNameFromPath(updateType);
  }
}
