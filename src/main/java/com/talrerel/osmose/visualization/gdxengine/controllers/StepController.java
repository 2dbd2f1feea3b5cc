/*
 * Moves the selected models along one axis chosen by the group orientation: Y for floor, Z for
 * wall, and not at all for any other orientation. Drags are scaled by the centroid's distance from
 * the camera, while moveUp and moveDown apply a fixed step of 5 units. Each move goes through the
 * subclass's applyMove. After a drag, propagateMove evens out nodes that moved less than asked.
 * After each move the floor grid is refitted to allBounds and the models are refreshed.
 */
package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Moves the selection up and down relative to its orientation
 *
 */
public abstract class StepController extends SceneController {
  /** given starting coordinates */
  private final Vector2 startPointer = new Vector2();
  /**
   * True only while the applyMove loop of moveUp or moveDown is running, and reset to false right
   * after it.
   */
  protected boolean inMotion = false;

  /** cached positions (in case of touch event) */
  private final Array<Vector3> startPositions = new Array<>();

  public StepController(final ModelPlacer renderer, final Camera camera) {
    super(renderer, camera);
    super.locked = false;
    super.setBodyMode(BodyMode.DEFAULT);
    super.deactivate(); // to begin with
  }

  // ----------------------------------------------------------------
  // mode transition
  // ----------------------------------------------------------------

  public final void restoreSelection(final boolean withView) {
    // Unlike the move methods, this passes replaceOldGrid true, so an existing grid is rebuilt
    // rather than repositioned; a false withView removes the grid.
    super.setTarget(withView ? scene.allBounds : null, true);
  }

  @Override
  public final void onShow() {
    super.activate();
    start();
  }

  @Override
  final public void onHide() {
    super.deactivate();
    // finish runs after deactivation, the reverse of onShow, where start follows activation.
    finish();
  }

  // ----------------------------------------------------------------
  // touch events
  // ----------------------------------------------------------------

  @Override
  public final boolean touchDown(final int screenX, final int screenY, final int pointer) {
    // Only a null selection is rejected; an empty one still records the pointer and returns true.
    if (scene.group.models == null) {
      return false;
    }

    startPositions.clear();
    for (FurnitureNode child : scene.group.models) {
      startPositions.add(child.position);
    }
    startPointer.set((float) screenX, (float) screenY);
    return true;
  }

  @Override
  public final boolean touchUp() {
    // With nothing selected this returns false, leaving the touch-up unhandled.
    if (scene.group.models.size > 0) {
      for (int i = 0; i < scene.group.models.size; i++) {
        FurnitureNode f = scene.group.models.get(i);
        Vector3 lastPos = startPositions.get(i);
        Vector3 thisPos = f.position.cpy();
      }

      scene.refreshModels(scene.group.models);

      return true;
    }
    return false;
  }

  @Override
  public final boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    if (scene.group.models.size > 0) {
      // coordinates
      Vector3 cent = new Vector3();
      Vector2 dragEnd = new Vector2((float) screenX, (float) screenY);
      Vector2 dragVec = dragEnd.sub(startPointer);

      scene.getCentroid(cent);
      // Speed grows with camera distance: a centroid 3000 units away gives a factor of 2, so a 10
      // px upward drag on a floor (dragVec.y -10) moves each node +20 along Y.
      float d1 = cent.dst(camera.position);

      // Affinage : 1500 => s'approche d'une vitesse de déplacement terrain à peu près constante
      float facteur = d1 / 1500f;
      Vector3 diff;

      switch (scene.group.orientation) {
        case floor:
          diff = Vector3.Y.cpy().scl(-dragVec.y);
          break;
        case wall:
          Vector3 dir = camera.direction.cpy().nor();
          // Horizontal drag maps to Z, with the sign reversed when the camera points toward
          // negative X.
          if (dir.dot(Vector3.X.cpy()) < 0) {
            diff = Vector3.Z.cpy().scl(-dragVec.x);
          } else {
            diff = Vector3.Z.cpy().scl(dragVec.x);
          }
          break;
        // floor_and_wall also lands here, so it gets no drag movement.
        default:
          // Aucune orientation : blocage de la translation
          diff = Vector3.Zero.cpy();
      }
      diff.scl(facteur);

      Vector3 newPos = new Vector3();
      Vector3 oldPos = new Vector3();

      for (int i = 0; i < scene.group.models.size; i++) {
        FurnitureNode f = scene.group.models.get(i);

        oldPos.set(f.position);
        newPos.set(oldPos).add(diff);

        // applyMove may move a node less than diff. propagateMove then shifts the earlier nodes by
        // the shortfall and sets diff to this node's actual move, which the later nodes receive.
        // Example: with diff (0,20,0), if node 0 reaches only +12, node 1 is asked for 12; if node
        // 1 manages 5, node 0 is moved by -7.
        applyMove(f, diff, f.orientation, f.mode);
        super.propagateMove(i, newPos, f, diff, oldPos);
      }

      super.setTarget(scene.allBounds, false);

      // Moving the baseline makes each drag event an offset from the previous event rather than
      // from touch-down.
      startPointer.set((float) screenX, (float) screenY);

      return true;
    }
    return false;
  }

  /**
   * @return exact local bounds for this selection
   */
  @Override
  public final OrientedBox getMinBounds() {
    return bounds.copy();
  }

  // ----------------------------------------------------------------
  // forward and back
  // ----------------------------------------------------------------

  /**
   * Moves the selection up by a fixed step
   */
  public final void moveUp(final boolean initial) {
    if (initial) {
      // record initial positions
      startPositions.clear();
      for (FurnitureNode child : scene.group.models) {
        startPositions.add(child.position);
      }
    }

    inMotion = true;

    Vector3 nextpos = new Vector3();
    switch (scene.group.orientation) {
      case floor:
        nextpos = new Vector3(0, 5, 0);
        break;
      case wall:
        nextpos = new Vector3(0, 0, 5);
        break;
      // Any other orientation leaves nextpos at zero, yet applyMove is still called for every
      // node.
      default:
        break;
    }

    for (int i = 0; i < scene.group.models.size; i++) {
      FurnitureNode f = scene.group.models.get(i);
      // Uses the group orientation and BodyMode.DEFAULT rather than each node's own values, and
      // skips propagateMove, so nodes that move less are not evened out.
      this.applyMove(f, nextpos, scene.group.orientation, BodyMode.DEFAULT);

      Vector3 lastPos = startPositions.get(i);
      Vector3 thisPos = f.position.cpy();
    }
    inMotion = false;
    super.setTarget(scene.allBounds, false);
    scene.refreshModels(scene.group.models);
  }

  /**
   * Moves the selection down by a fixed step
   */
  public final void moveDown(final boolean initial) {
    if (initial) {
      // record initial positions
      startPositions.clear();
      for (FurnitureNode child : scene.group.models) {
        startPositions.add(child.position);
      }
    }

    inMotion = true;

    Vector3 nextpos = new Vector3();
    switch (scene.group.orientation) {
      case floor:
        // Same as moveUp with the step negated: -5 along Y for floor or along Z for wall.
        nextpos = new Vector3(0, -5, 0);
        break;
      case wall:
        nextpos = new Vector3(0, 0, -5);
        break;
      default:
        break;
    }

    for (int i = 0; i < scene.group.models.size; i++) {
      FurnitureNode f = scene.group.models.get(i);
      this.applyMove(f, nextpos, scene.group.orientation, BodyMode.DEFAULT);

      Vector3 lastPos = startPositions.get(i);
      Vector3 thisPos = f.position.cpy();
    }
    inMotion = false;
    super.setTarget(scene.allBounds, false);
    scene.refreshModels(scene.group.models);
  }

  /**
   * Abstract method - updates a node after a move command
   *
   * @param f target node
   * @param d movement offset
   * @param dim mode flags
   */
  public abstract void applyMove(SceneNode f, Vector3 d, Model3D.Orientation orientation, int dim);

  /**
   * Called after activation when the controller is shown
   */
  public abstract void start();

  /**
   * Called after deactivation when the controller is hidden
   */
  public abstract void finish();

  @Override
  public void dispose() {
  }

}
