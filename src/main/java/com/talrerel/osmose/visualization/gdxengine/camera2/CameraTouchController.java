/*
 * Turns single-finger drags into orbiting rotations of the shared perspective camera and records
 * the camera pose when a drag ends. Dragging stays off until RenderModeCameraListener sets
 * dragEnabled, assigns the two rotation axes and activates defaultCamera; reset() undoes all
 * three. touchDown stores the start point, touchDragged rotates by the movement since the previous
 * event, and touchUp copies the resulting pose into cameraSnapshot through captureCamera.
 */
package com.talrerel.osmose.visualization.gdxengine.camera2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.reactive.PublishSubject;

public final class CameraTouchController
  extends InputAdapter
  implements Disposable
{
  public final ModelSnapshot cameraSnapshot;
  DefaultCamera defaultCamera;
  Vector3 yawAxis;
  Vector3 pitchAxis;
  public PublishSubject<ModelSnapshot> listeners;
  final CameraHolder cameraHolder;
  /**
   * Screen point of the previous pointer-0 event; every drag delta is measured against it, and it
   * is moved forward after each drag step.
   */
  private final Vector2 lastTouch = new Vector2();
  boolean dragEnabled;
  
  public CameraTouchController(CameraHolder cameraHolder)
  {
    this.cameraHolder = cameraHolder;
    // Must exist before reset() runs, because reset deactivates it.
    this.defaultCamera = new DefaultCamera();
    reset();
    this.listeners = new PublishSubject<>();
    this.cameraSnapshot = new ModelSnapshot();
  }
  
  public final void reset()
  {
    this.dragEnabled = false;
    this.defaultCamera.deactivate();
    this.yawAxis = null;
    this.pitchAxis = null;
  }
  
  @Override
  public final boolean touchDown(int screenX, int screenY, int pointer, int button)
  {
    // Only the first pointer is handled; returning false leaves other pointers, and every touch
    // while dragging is off, unhandled so later input processors can take them.
    if ((this.dragEnabled) && (pointer == 0))
    {
      this.lastTouch.set(screenX, screenY);
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean touchUp(int screenX, int screenY, int pointer, int button)
  {
    if ((this.dragEnabled) && (pointer == 0))
    {
      captureCamera(this.cameraHolder.perspectiveCamera.position, this.cameraHolder.perspectiveCamera.direction, this.cameraHolder.perspectiveCamera.up);
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean touchDragged(int screenX, int screenY, int pointer)
  {
    if ((this.dragEnabled) && (pointer == 0))
    {
      float x = screenX;
      float y = screenY;
      // The delta is previous minus current, scaled by 0.03 times screen density: at density 1,
      // moving 100 pixels to the left gives 3 degrees about the yaw axis.
      Vector2 delta = new Vector2(this.lastTouch.x - x, this.lastTouch.y - y);
      delta.scl(0.03F * Gdx.graphics.getDensity());
      this.cameraHolder.perspectiveCamera.rotate(this.yawAxis, delta.x);
      this.cameraHolder.perspectiveCamera.rotate(this.pitchAxis, delta.y);
      // Rotating the position vector about the same axes as the view makes the camera orbit the
      // world origin instead of turning in place.
      this.cameraHolder.perspectiveCamera.position.rotate(this.yawAxis, delta.x);
      this.cameraHolder.perspectiveCamera.position.rotate(this.pitchAxis, delta.y);
      this.cameraHolder.perspectiveCamera.update();
      this.lastTouch.set(x, y);
      return true;
    }
    return false;
  }
  
  /**
   * Stores copies, so later changes to the camera's vectors do not alter the snapshot; position
   * goes to min, direction to max and up to center.
   */
  public final void captureCamera(Vector3 position, Vector3 direction, Vector3 up)
  {
    this.cameraSnapshot.min = position.cpy();
    this.cameraSnapshot.max = direction.cpy();
    this.cameraSnapshot.center = up.cpy();
  }
  
  @Override
  public final void dispose()
  {
    // The null checks let dispose run more than once without failing.
    if (this.defaultCamera != null) {
      this.defaultCamera.destroy();
    }
    if (this.listeners != null) {
      this.listeners.dispose();
    }
    this.defaultCamera = null;
    this.listeners = null;
  }
}
