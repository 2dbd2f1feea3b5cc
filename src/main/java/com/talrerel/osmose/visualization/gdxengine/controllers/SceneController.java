package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.poi.overlay.FloorGrid;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Base class for the scene-editing controllers; it also owns the floor grid overlay, kept as a
 * child node.
 */
public abstract class SceneController extends NodeGroup implements Disposable {
  /**
   * enables the floor grid overlay
   */
  public boolean gridEnabled;
  /**
   * links to camera and input (protected)
   */
  protected final ModelPlacer scene;
  protected final Camera camera;
  /**
   * optional half-grid
   */
  private FloorGrid floorGrid;
  /**
   * center of grid (if present)
   */
  protected Vector3 planePosition;

  public SceneController(final ModelPlacer t, final Camera c) {
    this.scene = t;
    this.camera = c;
    this.planePosition = new Vector3();
  }

  // ----------------------------------------------------------------
  // setTarget model
  // ----------------------------------------------------------------

  /**
   * Updates the floor grid for the given bounds
   *
   * @param obb target bounding box
   */
  public final void setTarget(final OrientedBox obb) {
    setTarget(obb, false);
  }

  /**
   * Updates or removes the floor grid for the given bounds
   *
   * @param target target -- can be null
   * @param replaceOldGrid if true and plane grid already exists, it will be regenerated.
   */
  public final void setTarget(final OrientedBox target, final boolean replaceOldGrid) {
    // A null target or a disabled overlay removes the grid together with every other child of this
    // group.
    if (target == null || gridEnabled == false) {
      if (this.floorGrid != null) {
        // delete previous line overlay
        while (children.size > 0) {
          final SceneNode c = children.get(0);
          // Stops on a null entry so the loop cannot spin forever.
          if (c == null) {
            break;
          }
          this.removeChild(c);
        }
        floorGrid = null;
      }
    } else {
      // new lines
      scene.getCentroid(planePosition);

      // line grid
      if (replaceOldGrid && this.floorGrid != null) {
        super.removeChild(this.floorGrid);
        this.floorGrid = null;
      }

      final Vector3 sz = new Vector3();
      target.getDimensions(sz);

      if (this.floorGrid == null) {
        // create new lines
        this.floorGrid = new FloorGrid(0.8f * Geometry.maxOf(sz.x, sz.y, sz.z), scene.group.orientation, planePosition);
        super.addChild(this.floorGrid);
      } else {
        float size = 0.8f * Geometry.maxOf(sz.x, sz.y, sz.z);
        // position is the same object as planePosition, so the changes below modify planePosition
        // itself.
        Vector3 position = planePosition;
        Model3D.Orientation orientation = scene.group.orientation;
        if (floorGrid.gridModel != null) {
          boolean flipNorm = false;
          switch (orientation) {
            case floor:
            case floor_and_wall:
              // For floor orientations, a centroid below y = -1 flips the grid normal and the grid
              // is moved to y = 0.
              flipNorm = position.y < -1;
              position.y = 0;
              break;
            case wall:
              position.z += 1;
              flipNorm = false;
              break;
            default:
              Gdx.app.log("FloorGrid", "Erreur orientation non reconnue");
              flipNorm = false;
              break;
          }

          floorGrid.gridModel.place(size, position, flipNorm, orientation);
        }
      }

      // The grid is always hidden after an update; something else must make it visible.
      this.floorGrid.visible = false;
    }
  }

  // ----------------------------------------------------------------
  // user input
  // ----------------------------------------------------------------

  public abstract boolean touchDown(int screenX, int screenY, int pointer);

  public abstract boolean touchDragged(int screenX, int screenY, int pointer);

  public abstract void onShow();

  public abstract void onHide();

  public abstract boolean touchUp();


  // ----------------------------------------------------------------
  // utility actions
  // ----------------------------------------------------------------

  /**
   * If a node did not reach its expected position, moves the nodes before it in the selection by the same correction
   */
  protected final void propagateMove(final int index, final Vector3 p1, final FurnitureNode f, final Vector3 d, final Vector3 p0) {
    // sub modifies p1, so p1 becomes the gap between the expected and the actual position.
    if (!Geometry.isZero(p1.sub(f.position))) {
      // Negated, p1 becomes the correction actually applied to this node.
      p1.scl(-1);
      Vector3 start = f.position;
      // d is changed so the caller's offset holds this node's actual displacement.
      d.set(start).sub(p0);
      // Only nodes earlier in the selection get the correction; later ones receive the new d
      // through the caller's loop.
      for (int i = index - 1; i >= 0; i--) {
        FurnitureNode f2 = scene.group.models.get(i);

        f2.translate(p1, true);
      }
    }
  }
}
