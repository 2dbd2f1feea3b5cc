/*
 * Moves the camera in first-person style: arrow keys set movement flags, and update() turns them
 * into translations scaled by elapsed time. A left-button drag rotates the view direction about
 * world Y by the horizontal delta, then about the horizontal right axis by the vertical delta.
 * Each step reads the camera pose with readState, forces up to world Y, changes copies and writes
 * them back with applyState.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Implementation of first person style camera motions.
 */
public final class FirstPersonController extends CameraController implements Disposable {

  /**
   * The movement speed of the camera
   */
  private final float moveSpeed = 30f;
  /**
   * Mouse sensitivity when dragging the mouse, for rotating the camera
   */
  private final float lookSensitivity = 0.3f;
  private final int noPointer = -1;
  private final int pointerIndex = 1;
  /**
   * The last screen coordinates of the first pointer during a drag event
   */
  private final Vector2 lastPointer;
  /**
   * Time of the last update of the camera position
   */
  private long lastUpdateMillis;
  /**
   * Whether the first pointer is being actually touching and moving
   */
  private boolean dragging;

  protected FirstPersonController(
      final Camera camera, final CameraFocus scene
  ) {
    super(CameraController.ControllerMode.TWEEN_CONTROLLER, camera, scene);
    dragging = false;
    lastPointer = new Vector2();
    // active must be true for the handler to forward any input to this controller.
    active = true;
  }

  @Override
  public void keyDown(final int keyCode) {
    switch (keyCode) {
      case Input.Keys.UP:
        movingForward = true;
        break;
      case Input.Keys.DOWN:
        movingBackward = true;
        break;
      case Input.Keys.LEFT:
        movingRight = true;
        break;
      case Input.Keys.RIGHT:
        movingLeft = true;
        break;
      case Input.Keys.SPACE:
        reset(false);
        break;
      default:
        break;
    }
  }

  @Override
  public void touchDown(
      final int screenX,
      final int screenY,
      final int pointer,
      final int button
  ) {
    if (button == Input.Buttons.LEFT) {
      // The press point is stored so the first drag delta is measured from where the button went
      // down.
      lastPointer.set(screenX, screenY);
      if (!dragging) {
        dragging = true;
      }
    }
  }

  @Override
  public void keyUp(final int keyCode) {
    switch (keyCode) {
      case Input.Keys.UP:
        movingForward = false;
        break;
      case Input.Keys.DOWN:
        movingBackward = false;
        break;
      case Input.Keys.LEFT:
        movingRight = false;
        break;
      case Input.Keys.RIGHT:
        movingLeft = false;
        break;
      default:
        break;
    }
  }

  @Override
  public void touchUp(
      final int screenX,
      final int screenY,
      final int pointer,
      final int button
  ) {
    if (button == Input.Buttons.LEFT) {
      dragging = false;
    }
  }

  @Override
  public void touchDragged(
      final int screenX,
      final int screenY,
      final int pointer
  ) {
    if (dragging) {
      // Deltas are pixel offsets since the last event, turned into degrees at 0.3 per pixel.
      // Dragging 10 px to the right turns the view by -3° about Y.
      final float diffX = screenX - lastPointer.x;
      final float diffY = screenY - lastPointer.y;
      final Vector3 camPosition = new Vector3();
      final Vector3 camDirection = new Vector3();
      final Vector3 camUp = new Vector3();
      readState(camPosition, camDirection, camUp);
      camUp.set(Vector3.Y);

      camDirection.rotate(
          camUp,
          diffX * lookSensitivity * -1
      );
      camDirection.nor();
      camDirection.rotate(
          camUp.cpy().crs(camDirection.cpy()).nor(),
          diffY * lookSensitivity * 1
      );
      camDirection.nor();

      applyState(camPosition, camDirection, camUp);
    }
    // The pointer is updated even when not dragging, so a later drag does not inherit a stale
    // offset.
    lastPointer.set(screenX, screenY);
  }

  @Override
  public void scrolled(final int amount) {/* Default implementation*/}

  @Override
  public void dispose() {
    /* Default implementation*/
  }

  @Override
  public void update() {
    long time = TimeUtils.millis();
    // On the first update the elapsed time is zero, so the camera does not leap by the whole clock
    // value.
    if (lastUpdateMillis == 0) {
      lastUpdateMillis = time;
    }
    // Movement is scaled in 16 ms frames. A 32 ms gap gives 2, so a held key moves the camera 2 ×
    // 30 = 60 units.
    final float effectiveAmount = (time - lastUpdateMillis) / 16f;
    final Vector3 camPosition = new Vector3();
    final Vector3 camDirection = new Vector3();
    final Vector3 camUp = new Vector3();
    readState(camPosition, camDirection, camUp);
    camUp.set(Vector3.Y);
    // The right axis is world Y crossed with the view direction, so strafing stays horizontal
    // whatever the pitch.
    final Vector3 camRight = camUp.cpy().crs(camDirection.cpy()).nor();

    if (movingLeft) {
      camPosition.add(camRight.cpy().scl(effectiveAmount * -moveSpeed));
    }
    if (movingRight) {
      camPosition.add(camRight.cpy().scl(effectiveAmount * moveSpeed));
    }
    if (movingForward) {
      camPosition.add(camDirection.cpy().nor().scl(moveSpeed * effectiveAmount));
    }
    if (movingBackward) {
      camPosition.add(camDirection.cpy().nor().scl(effectiveAmount * -moveSpeed));
    }

    lastUpdateMillis = time;
    applyState(camPosition, camDirection, camUp);
  }
}
