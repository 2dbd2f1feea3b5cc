/*
 * Base for scene groups that wrap a single NamedRender. The constructor binds that renderable to
 * this group, refreshes it, adds it as a child and selects it. Readiness, model overlap checks and
 * refreshParts all delegate to it, and destroy unloads it before the base teardown.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneKey;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.NamedRender;

public abstract class RenderableBase extends SceneGroup implements SceneKey {

  protected final NamedRender renderable;

  public RenderableBase(final NamedRender asset) {
    super();
    this.renderable = asset;
    this.renderable.setScene(this);
    // Refreshing happens before the renderable is added as a child and before body mode is set.
    this.renderable.refresh();

    this.addChild(this.renderable);
    this.setBodyMode(BodyMode.DEFAULT);

    this.renderable.select();
  }

  @Override
  public final void destroy() {
    if (this.renderable != null) {
      // Unloading runs before super.destroy.
      this.renderable.unload();
    }
    super.destroy();
  }

  @Override
  public final boolean accepts(final LoadedModel model) {
    return this.renderable.overlaps(model);
  }

  @Override
  public final boolean isReady() {
    return this.renderable.isVisibleInView();
  }

  @Override
  public final void refreshParts() {
    this.renderable.select();
  }

  public final void setVisible(final boolean value) {
    // The setter is called only when the current state differs, so repeated calls with the same
    // value do nothing.
    if (this.renderable.isPickable() != value) {
      this.renderable.setPickable(value);
    }
  }

  public final void setPickable(final boolean value) {
    // As above, an unchanged value triggers no setter call.
    if (this.renderable.isVisible() != value) {
      this.renderable.setVisible(value);
    }
  }
}
