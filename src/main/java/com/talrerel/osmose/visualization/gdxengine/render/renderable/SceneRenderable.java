/*
 * Base of every object drawn in the 3D scene. Constructing any subclass adds the instance to the
 * renderables list of the SceneRenderer singleton, so no separate registration step exists.
 * Subclasses supply the sprite, model and shape draw methods, the ray and point hit tests, three
 * kinds of bounds, selection and disposal. The base keeps only the visible and pickable flags and
 * the containing SceneGroup.
 */
package com.talrerel.osmose.visualization.gdxengine.render.renderable;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

/** An entity rendered on the scene; registers itself with the scene renderer. */
public abstract class SceneRenderable {

  /** Defines the pickability of this Renderable. */
  public boolean pickable;
  /** Defines the visibility of this Renderable. */
  public boolean visible;
  /** Scene that contains the object. */
  protected SceneGroup scene;

  /**
   * Every new renderable is drawn and pickable at once, because construction adds it to the
   * renderer's list.
   */
  public SceneRenderable() {
    this.visible = true;
    this.pickable = true;
    // Adding this in the constructor exposes it before subclass fields are set, and a
    // SceneRenderer.reset afterward drops it from the list.
    SceneRenderer.getInstance().renderables.add(this);
  }

  /**
   * Only stores the reference; scene stays null until this is called, so subclass code reading it
   * must allow for null.
   */
  public void setScene(final SceneGroup scene) {
    this.scene = scene;
  }

  /** @return the distance from ray to bounds. */
  public abstract float getRayDistance(Ray ray);

  /** @return the distance from ray to this and the hit point. */
  public abstract float getHitDistance(Ray ray, Vector3 hitPoint);

  /**
   * @return a position relative to the object, at the demanded orientation.
   */
  public abstract Vector3 getOrientedPosition(Model3D.Orientation orientation);

  /** Updates rendererables. */
  public void update() {
  }

  /** Draw sprites on the scene. */
  public abstract void drawSprites(SpriteBatch spriteBatch);

  /** Draws models on the scene. */
  public abstract void drawModels(ModelBatch modelBatch,
      Environment environment);

  /** Draws overlays on the scene, using a shape renderer. */
  public abstract void drawShapes(ShapeRenderer shapeRenderer);

  /** @return true if pointer inside the selection area. */
  public abstract boolean containsPoint(Vector2 point);

  /** @return true if renderable model overlaps the given LoadedModel. */
  public abstract boolean overlaps(LoadedModel model);

  /** @return the selection bounds in 3d. */
  public abstract OrientedBox getBounds();

  public abstract OrientedBox getMaxBounds();

  public abstract ConvexHull getSelectionBounds();

  /**
   * This decides whether the renderable is collected for the highlight draw in the model pass.
   */
  public abstract boolean isSelectable();

  /** @return if object is rendered on the scene view. */
  public abstract boolean isVisibleInView();

  public abstract void select();

  public abstract SceneModelInstance getModelInstance();

  /** dispose this SceneRenderable. */
  public abstract void dispose();
}
