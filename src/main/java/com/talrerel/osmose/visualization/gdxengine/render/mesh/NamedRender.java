/*
 * Abstract base for renders tied to an asset name. Both constructors mark the held model as owned,
 * and subclasses supply refresh and unload.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.talrerel.model.builder.gdx.GdxBuiltModel;

public abstract class NamedRender extends ShaderAssetHolder {
  protected final String name;

  NamedRender(String name) {
    super();
    this.name = name;
    this.ownsModel = true;
  }

  NamedRender(final GdxBuiltModel model, final String name) {
    this.name = name;
    this.builtModel = model;
    this.ownsModel = true;
  }

  public abstract void refresh();

  public abstract void unload();
}
