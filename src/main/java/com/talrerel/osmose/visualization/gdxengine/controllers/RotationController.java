/*
 * Turns the selected scene models about their shared centroid, either by a two-finger twist or by
 * one-degree steps from rotateClockwise and rotateCounterClockwise. touchDown records the
 * positions of pointers 0 and 1. Each drag compares the line between them before and after the
 * moved pointer is updated, and hands twice that angle to the subclass's rotateSelection, which
 * returns the rotation it applied. That amount is subtracted from a running angle, and
 * validateAngle snaps the angle back to baseAngle once it drifts a full turn away.
 */
package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.overlay.GreenMarker;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

public abstract class RotationController extends SceneController {
  /**
   * Evaluated once when the class loads, so Gdx.graphics must already be set up by then; a screen
   * 1000 px wide at density 2 gives 450 / 2000 = 0.225.
   */
  private final static double angleScale = 450.0 / (Gdx.graphics.getWidth() * Gdx.graphics.getDensity());

  private float startAngle;
  /** in degrees, reference for full-turn detection */
  private float baseAngle;
  /** rotation during drag */
  private float angle;
  private GreenMarker pendingAnimation;

  /** given starting coordinates */
  private final Vector2 pointerStart = new Vector2();
  private final Vector2 pointerEnd = new Vector2();

  public RotationController(final ModelPlacer renderer, final Camera camera) {
    super(renderer, camera);
    super.locked = false;
    super.setBodyMode(BodyMode.DEFAULT);
    // The controller starts inactive, and only onShow activates it.
    super.deactivate(); // to begin with
  }

  // ----------------------------------------------------------------
  // mode transition
  // ----------------------------------------------------------------

  @Override
  public final void onShow() {
    super.activate();
    // start runs after activate, so the subclass always begins on an active controller.
    start();
  }

  @Override
  public final void onHide() {
    super.bounds.reset();
    super.deactivate();
  }

  /**
   * Resets the rotation state
   *
   * @param withView whether to use allBounds as grid target
   */
  public final void resetRotation(final boolean withView) {
    pendingAnimation = null;

    // reset metrics
    angle = 0;
    baseAngle = 0;
    startAngle = 0;
    bounds.reset();
    // A null target removes the floor grid; allBounds repositions the existing grid instead of
    // rebuilding it, because replaceOldGrid is false.
    super.setTarget(withView ? scene.allBounds : null, false);
  }

  // ----------------------------------------------------------------
  // touch events
  // ----------------------------------------------------------------

  @Override
  public final boolean touchDown(final int screenX, final int screenY, final int pointer) {
    // Returning false leaves the touch unhandled when nothing is selected; pointers other than 0
    // and 1 are accepted but not recorded.
    if (scene.group.models.size == 0) {
      return false;
    }

    if (pointer == 0) {
      pointerStart.set((float) screenX, (float) screenY);
    } else if (pointer == 1) {
      pointerEnd.set((float) screenX, (float) screenY);
    }
    return true;
  }

  @Override
  public final boolean touchUp() {
    Array<FurnitureNode> sel = scene.group.models;

    if (sel.size > 0) {
      scene.refreshModels(scene.group.models);
      return true;
    }
    return true;
  }

  @Override
  public final boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    Array<FurnitureNode> sel = scene.group.models;
    if (sel.size > 0 && (pointer == 0 || pointer == 1)) {
      // coordinates
      Vector2 p01 = this.pointerEnd.cpy().sub(pointerStart);

      if (pointer == 0) {
        this.pointerStart.set((float) screenX, (float) screenY);
      } else if (pointer == 1) {
        this.pointerEnd.set((float) screenX, (float) screenY);
      }

      Vector2 p02 = this.pointerEnd.cpy().sub(this.pointerStart);

      float angle1 = p02.angle(p01);

      // Vector2.angle(reference) gives the signed angle in degrees between the two lines, so if
      // the line turned 10°, 20° is passed on.
      float angleBetween = 2 * angle1;
      validateAngle();

      Vector3 cent = new Vector3();
      scene.getCentroid(cent);

      float diffAng = rotateSelection(sel, angleBetween, scene.group.orientation, true, cent);

      angle -= diffAng;
    }
    return true;
  }

  /**
   * Rotates selection
   */
  public final void rotateClockwise() {
    Vector3 cent = new Vector3();
    scene.getCentroid(cent);
    // Passes 1 as the step with initial false, and the running angle is reduced by whatever
    // rotateSelection reports as applied.
    float diffAng = rotateSelection(scene.group.models, 1, scene.group.orientation, false, cent);

    angle -= diffAng;

    final FurnitureNode f = scene.group.models.size > 0 ? scene.group.models.first() : null;

    scene.refreshModels(scene.group.models);
    this.validateAngle();
  }

  /** Rotates selection the other way */
  public final void rotateCounterClockwise() {
    Vector3 cent = new Vector3();
    scene.getCentroid(cent);
    float diffAng = rotateSelection(scene.group.models, -1, scene.group.orientation, false, cent);
    angle -= diffAng;
    final FurnitureNode f = scene.group.models.size > 0 ? scene.group.models.first() : null;

    scene.refreshModels(scene.group.models);
    this.validateAngle();
  }

  private void validateAngle() {
    // rotation complète ?
    if (Math.abs(angle - baseAngle) >= 360) {
      this.angle = baseAngle;
    }
  }

  /**
   * Function to register rotation (different for board/furniture)
   *
   * @return rotation applied, in degrees
   */
  public abstract float rotateSelection(Array<FurnitureNode> selected, float angleDiff, Model3D.Orientation orientation, boolean initial, Vector3 centroid);

  /**
   * Called after activation when the controller is shown
   */
  public abstract void start();

  @Override
  public void dispose() {
  }
}
