/*
 * Gives fixed, inert answers to the 3D, ray-picking, bounds and selection queries of
 * SceneRenderable, so subclasses only have to draw 2D sprites and shapes. Most of these overrides
 * are final, so subclasses cannot change them. Only update, containsPoint and dispose are left
 * open for subclasses to override.
 */
package com.talrerel.osmose.visualization.gdxengine.render.poi;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;

public abstract class BaseRenderer extends SceneRenderable {
  @Override
  public final Vector3 getOrientedPosition(final Model3D.Orientation orientation) {
    return new Vector3();
  }

  @Override
  public final float getRayDistance(final Ray ray) {
    // A constant -1 is returned for every ray, with no geometry involved.
    return -1.0f;
  }

  @Override
  public final float getHitDistance(final Ray ray, final Vector3 vector3) {
    // Zero for every ray, and the vector argument is neither read nor written.
    return 0.0f;
  }

  @Override
  public void update() {
  }

  @Override
  public final void drawModels(final ModelBatch batch, final Environment environment) {
  }

  @Override
  public boolean containsPoint(final Vector2 bitmask) {
    return false;
  }

  @Override
  public final boolean overlaps(final LoadedModel model) {
    return false;
  }

  @Override
  public final OrientedBox getBounds() {
    // Both bounds getters and getSelectionBounds return null, so callers asking these renderers
    // for bounds must handle null.
    return null;
  }

  @Override
  public final OrientedBox getMaxBounds() {
    return null;
  }

  @Override
  public final ConvexHull getSelectionBounds() {
    return null;
  }

  @Override
  public final boolean isSelectable() {
    // Together with isVisibleInView and the empty select, this keeps these renderers out of 3D
    // selection and view culling.
    return false;
  }

  @Override
  public final boolean isVisibleInView() {
    return false;
  }

  @Override
  public final void select() {
  }

  @Override
  public final SceneModelInstance getModelInstance() {
    // There is no 3D model behind these renderers, so the instance is null and drawModels draws
    // nothing.
    return null;
  }

  @Override
  public void dispose() {
  }
}
