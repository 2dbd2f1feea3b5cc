package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.ViewDepthComparator;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Abstract controller that drags the selected nodes across the plane given by the group
 * orientation, scaling screen motion by camera distance; subclasses apply each move.
 */
public abstract class TranslationController extends SceneController {
  // given starting coordinates
  private final Vector2 pointerStart = new Vector2();

  // previous local coordinates for each node
  private final Array<Vector3> startPositions = new Array<>();

  private final ViewDepthComparator dragHelper;

  public TranslationController(final ModelPlacer renderer, final Camera camera) {
    super(renderer, camera);
    // Left unlocked and in DEFAULT mode so the selection can be moved as soon as the controller is
    // shown.
    super.locked = false;
    super.setBodyMode(BodyMode.DEFAULT);
    dragHelper = new ViewDepthComparator();
  }

  @Override
  public final void onShow() {
    super.activate();
    start();
  }

  @Override
  final public void onHide() {
    // Deactivate before finish so the subclass cleanup runs on a controller that no longer handles
    // input.
    super.deactivate();
    finish();
  }

  @Override
  public final boolean touchDown(final int screenX, final int screenY, final int pointer) {
    // Only a null selection is rejected here; an empty selection still returns true, and the later
    // handlers then do nothing.
    if (scene.group.models == null) {
      return false;
    }

    startPositions.clear();
    for (FurnitureNode child : scene.group.models) {
      // Stores references to the node positions, not copies, so these entries follow the nodes as
      // they move.
      startPositions.add(child.position);
    }
    pointerStart.set(screenX, screenY);
    return true;
  }

  @Override
  public final boolean touchUp() {
    // startPositions is indexed in step with the selection, which assumes the selection has not
    // changed since touchDown.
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
      Vector2 dragEnd = new Vector2((float) screenX, (float) screenY);
      // sub changes dragEnd in place, so dragEnd and dragVec are the same vector.
      Vector2 dragVec = dragEnd.sub(pointerStart);

      Model3D.Orientation or = scene.group.orientation;

      Vector3 diff;

      Vector3 dir = camera.direction.cpy();
      // Flattening the view direction onto the ground keeps camera pitch out of the drag mapping.
      dir.y = 0;
      dir.nor();

      switch (or) {
        case floor:
          // Ligne pour calcul de l'angle
          Quaternion q;
          q = new Quaternion();
          // Rotates -Z onto the flattened view direction, so a drag up the screen moves away from
          // the camera on the floor.
          q.setFromCross(Vector3.Z.cpy().scl(-1), dir);

          /* Va retourner dragVec.x sur x et dragVec.y sur z */
          diff = q.transform(new Vector3(dragVec.x, 0, dragVec.y));
          break;
        case wall:
          float dot = dir.cpy().nor().dot(Vector3.Z.cpy());
          // When the camera faces +Z the horizontal drag is mirrored, so on-screen motion matches
          // the wall seen from behind.
          if (dot >= 0) {
            dragVec.x *= -1;
          }
          // Le fond bouge en x
          diff = new Vector3(dragVec.x, -dragVec.y, 0);
          break;
        case floor_and_wall:
          float dot2 = dir.cpy().nor().dot(Vector3.Z.cpy());
          if (dot2 >= 0) {
            dragVec.x *= -1;
          }
          // Le fond bouge en x
          diff = new Vector3(dragVec.x, 0, 0);
          break;
        default:
          // Aucune orientation : blocage de la translation
          diff = Vector3.Zero.cpy();
      }

      // calcul de la vitesse de déplacement de l'objet en fonction de la distance à l'objet
      Vector3 cent = new Vector3();
      scene.getCentroid(cent);
      // Farther objects move more per pixel: at 3000 units away the factor is 2, at 750 it is 0.5.
      float d1 = cent.dst(camera.position);

      // Affinage : 1500 => s'approche d'une vitesse de déplacement terrain à peu près constante
      diff.scl(d1 / 1500f);

      Vector3 newPos = new Vector3();
      Vector3 oldPos = new Vector3();

      for (int i = 0; i < scene.group.models.size; i++) {
        FurnitureNode f = scene.group.models.get(i);

        oldPos.set(f.position);
        // newPos is the position the node should reach if applyMove takes the full offset.
        newPos.set(oldPos).add(diff);

        applyMove(f, diff, f.mode);
        // If applyMove clamped or changed this node, propagateMove shifts the earlier nodes so the
        // group stays together.
        super.propagateMove(i, newPos, f, diff, oldPos);
      }

      super.setTarget(scene.allBounds, false);

      // The start is reset on every event, so each drag step is relative to the previous event,
      // not to touchDown.
      pointerStart.set((float) screenX, (float) screenY);

      return true;
    }
    return false;
  }

  /**
   * @return exact local bounds for this selection
   */
  @Override
  public final OrientedBox getMinBounds() {
    // Returns a copy so callers cannot change the controller's own bounds.
    return bounds.copy();
  }

  /**
   * Regenerates the floor grid for the whole scene, or removes it
   *
   * @param withView whether to use allBounds as grid target
   */
  public final void resetPosition(final boolean withView) {
    super.setTarget(withView ? scene.allBounds : null, true);
  }

  /**
   * @param amount screen offset
   */
  public final void moveSelection(final Vector2 amount, final boolean initial) {

    // Only the first call of a move sequence records start positions; later calls reuse them.
    if (initial) {
      // record initial positions
      startPositions.clear();
      for (FurnitureNode child : scene.group.models) {
        startPositions.add(child.position);
      }
    }

    Vector3 diff = new Vector3();
    for (int i = 0; i < scene.group.models.size; i++) {
      FurnitureNode f = scene.group.models.get(i);
      Model3D.Orientation or = f.orientation;
      // Each node mirrors its own copy of the offset, so the caller's vector and the next node's
      // offset stay as given.
      Vector2 step = amount.cpy();

      Vector3 dir = camera.direction.cpy();
      dir.y = 0;
      // Negated so dir points from the scene toward the camera, which the quadrant tests below
      // expect.
      dir.nor().scl(-1);

      // Décalage du plan Z
      // Plan 45° = (-Z, +X)
      // On simule la matrice de rotation à -45°
      Matrix4 m1 = new Matrix4().rotate(Vector3.Y, -45);

      float dotX;
      float dotZ;
      /*
       * dotX > 0 && dotZ > 0 : (+X, +Z) extraX = amount.x, extraZ = amount.y dotX < 0 && dotZ > 0 :
       * (-X, +Z) extraX = -amount.y extraZ = amount.x dotX > 0 && dotZ < 0 : (+X, -Z) extraX = amount.y extraZ =
       * -amount.x dotX < 0 && dotZ < 0 : (-X, -Z) extraX = -amount.x extraZ = -amount.y
       */

      switch (or) {
        case floor:
          // Vecteurs pour calcul de l'angle
          Vector3 pX = Vector3.X.cpy().mul(m1).nor();
          Vector3 pZ = Vector3.Z.cpy().mul(m1).nor();
          dotX = dir.dot(pX);
          dotZ = dir.dot(pZ);

          // Each quadrant maps the screen offset to the world axes so the arrow direction matches
          // the view.
          if (dotX > 0) {
            if (dotZ > 0) {
              diff = new Vector3(amount.x, 0, amount.y);
            } else {
              diff = new Vector3(amount.y, 0, -amount.x);
            }
          } else {
            if (dotZ > 0) {
              diff = new Vector3(-amount.y, 0, amount.x);
            } else {
              diff = new Vector3(-amount.x, 0, -amount.y);
            }
          }

          break;
        case wall:
          float dot = dir.cpy().nor().dot(Vector3.Z.cpy());
          if (dot >= 0) {
            step.x *= -1;
          }
          // Le fond bouge en x
          diff = new Vector3(-step.x, -amount.y, 0);
          break;
        case floor_and_wall:
          float dot2 = dir.cpy().nor().dot(Vector3.Z.cpy());
          if (dot2 >= 0) {
            step.x *= -1;
          }
          // Le fond bouge en x
          diff = new Vector3(-step.x, 0, 0);
          break;
        default:
          // Aucune orientation : blocage de la translation
          diff = Vector3.Zero.cpy();
      }

      // Uses DEFAULT mode rather than the node's own mode, unlike touchDragged.
      applyMove(f, diff, BodyMode.DEFAULT);

      Vector3 lastPos = startPositions.get(i);
      Vector3 thisPos = f.position.cpy();

    }
    // This overwrites diff with the scene centroid; diff is not used after this line.
    scene.getCentroid(diff);

    super.setTarget(scene.allBounds, false);

    scene.refreshModels(scene.group.models);
  }

  /**
   * Abstract method - updates a node after a move command
   *
   * @param f   target node
   * @param d   movement offset
   * @param dim mode flags
   */
  public abstract void applyMove(SceneNode f, Vector3 d, int dim);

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
