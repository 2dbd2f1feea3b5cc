package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

/**
 * Abstract camera input handler that can manipulate a Camera. It hosts several fields common to all camera
 * controllers.
 */
public abstract class CameraController {

  /**
   * Whether the controller accepts input and resets; the handler forwards events only when it is
   * set.
   */
  public boolean active;
  /**
   * Whether the controller must aim in the forward direction
   */
  protected boolean movingForward;
  /**
   * Whether the controller must aim in the backward direction
   */
  protected boolean movingBackward;
  /**
   * Whether the controller must aim in the left direction
   */
  protected boolean movingLeft;
  /**
   * Whether the controller must aim in the right direction
   */
  protected boolean movingRight;
  /**
   * Last camera state
   */
  protected Vector3 savedPosition = new Vector3();
  private final Vector3 savedDirection = new Vector3();
  private final Vector3 savedUp = new Vector3();
  /**
   * The controller mode
   */
  protected int mode;
  /**
   * The camera manipulated by this controller
   */
  protected final Camera camera;
  protected CameraFocus scene;

  protected CameraController(
      final int type, final Camera camera, final CameraFocus scene
  ) {
    mode = type;
    this.camera = camera;
    this.scene = scene;
    // Needs a non-null scene; its pose is recorded at construction.
    saveState(
        scene.position, scene.target.cpy().sub(scene.position).nor(), scene.up
    );
  }

  /**
   * Record camera position, direction and up
   *
   * @param position  camera position to save
   * @param direction camera direction to save
   * @param up        camera up vector to save
   */
  protected final void saveState(
      final Vector3 position, final Vector3 direction, final Vector3 up
  ) {
    // Null arguments leave that part of the saved state as it was.
    if (position != null) {
      savedPosition.set(position);
    }
    if (direction != null) {
      savedDirection.set(direction);
    }
    if (up != null) {
      savedUp.set(up);
    }
  }

  public final int getMode() {
    return mode;
  }

  public abstract void update();

  public abstract void keyDown(int keycode);

  public abstract void touchDragged(int screenX, int screenY, int pointer);

  public abstract void touchDown(int screenX, int screenY, int pointer, int button);

  public abstract void keyUp(int keycode);

  public abstract void touchUp(int screenX, int screenY, int pointer, int button);

  public abstract void scrolled(int amount);

  /**
   * Update position, direction and up vectors
   *
   * @param position  vector to update
   * @param direction vector to update
   * @param up        vector to apply
   */
  protected final void applyState(
      final Vector3 position, final Vector3 direction, final Vector3 up
  ) {
    // Null arguments leave that camera vector as it was.
    if (position != null) {
      camera.position.set(position);
    }
    if (direction != null) {
      camera.direction.set(direction);
    }
    if (up != null) {
      camera.up.set(up);
    }
  }

  public final void readState(
      final Vector3 position, final Vector3 direction, final Vector3 up
  ) {
    // All three outputs must be non-null; the camera vectors are copied into them.
    position.set(camera.position.cpy());
    direction.set(camera.direction.cpy());
    up.set(camera.up.cpy());
  }

  /**
   * Reset the camera to the position, direction and up of the scene
   *
   * @param instant whether the reset is immediate
   */
  public void reset(final boolean instant) {
    // Inactive controllers ignore reset; the instant flag is unused here and the pose is always
    // set directly.
    if (active) {
      camera.position.set(scene.position);
      camera.direction.set(scene.target.cpy().sub(scene.position).nor());
      camera.up.set(scene.up);
    }
  }

  public final Camera getCamera() {
    return camera;
  }

  /**
   * Identifiers of the camera controller modes
   */
  public static final class ControllerMode {

    public static final int FIRST_PERSON = 1;

    public static final int TWEEN_CONTROLLER = 2;

    /**
     * A collection of all available camera modes
     */
    private static final int[] modes;

    static {
      modes = new int[] {FIRST_PERSON, TWEEN_CONTROLLER};
    }

    /**
     * Get an array of all the managed camera modes
     *
     * @return Array of managed camera modes
     */
    public static int[] all() {
      // A copy is returned so callers cannot alter the shared array.
      return modes.clone();
    }

    protected ControllerMode() {/* Do nothing...*/}
  }
}
