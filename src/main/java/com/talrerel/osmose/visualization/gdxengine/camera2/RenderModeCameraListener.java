/*
 * Passes render-mode changes and model detach events to a CameraTouchController, which must be
 * assigned to cameraController before any callback arrives. Entering Y-up edition from freeze or
 * the white-page viewer turns on dragging with axes derived from the current camera. Switching to
 * any other mode resets the controller.
 */
package com.talrerel.osmose.visualization.gdxengine.camera2;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.geometry.ModelListener;
import com.talrerel.osmose.visualization.gdxengine.input2.ModeListener;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;

public final class RenderModeCameraListener
  implements Disposable, ModelListener, ModeListener
{
  public CameraTouchController cameraController;
  
  @Override
  public final void onAttach(ModelSnapshot model) {}
  
  @Override
  public final void onDetach(ModelSnapshot model)
  {
    // Passes the model's min, max and center through captureCamera, which stores copies of them in
    // the controller's snapshot.
    this.cameraController.captureCamera(model.min, model.max, model.center);
  }
  
  @Override
  public final void onReset() {}
  
  @Override
  public final void onModeChanged(RenderModeManager.RenderMode oldMode, RenderModeManager.RenderMode newMode) {}
  
  @Override
  public final void onModeChangedWithOptions(RenderModeManager.RenderMode oldMode, RenderModeManager.RenderMode newMode, Callback callback)
  {
    if (((oldMode == RenderModeManager.RenderMode.RENDER_MODE_FREEZE) || (oldMode == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)) && (newMode == RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION))
    {
      CameraTouchController localCameraTouchController = this.cameraController;
      localCameraTouchController.dragEnabled = true;
      localCameraTouchController.defaultCamera.activate();
      // rotation axes from the camera direction projected onto the ground plane
      Vector3 direction = localCameraTouchController.cameraHolder.perspectiveCamera.direction.cpy();
      direction.y = 0.0F;
      // Example: a direction of (0.6, -0.8, 0) becomes (0.6, 0, 0), then (1, 0, 0); crossing it
      // with Y gives a pitch axis of (0, 0, 1), which is horizontal and perpendicular to the view.
      // A camera looking straight up or down leaves a zero vector here.
      direction = direction.nor();
      // Copied so nothing that later changes yawAxis can alter the shared Vector3.Y constant.
      localCameraTouchController.yawAxis = Vector3.Y.cpy();
      localCameraTouchController.pitchAxis = direction.crs(Vector3.Y.cpy()).cpy();
    }
    // This runs after the block above, so it never undoes that block. Entering Y-up edition from
    // any mode other than freeze or the viewer leaves the controller's state unchanged.
    if (newMode != RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION) {
      this.cameraController.reset();
    }
  }
  
  @Override
  public final void dispose()
  {
    this.cameraController = null;
  }
}
