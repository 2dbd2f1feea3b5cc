package com.talrerel.osmose.visualization.gdxengine.poi;

import com.talrerel.osmose.visualization.gdxengine.render.mesh.AssetModelRenderer;

/**
 * Builds a RenderableBase around an AssetModelRenderer for the construction string, and also uses
 * that string as the node name.
 */
public final class TextRenderable extends RenderableBase {

  public TextRenderable(final String construction) {
    super(new AssetModelRenderer(construction));
    this.setNameFromPath(construction);
  }
}
