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
  public final void onAttach(ModelSnapshot paramModelSnapshot) {}
  
  @Override
  public final void onDetach(ModelSnapshot paramModelSnapshot)
  {
    // The snapshot fields are filled from the model's min, max and center, not from camera vectors
    // as in touchUp.
    this.cameraController.captureCamera(paramModelSnapshot.min, paramModelSnapshot.max, paramModelSnapshot.center);
  }
  
  @Override
  public final void onReset() {}
  
  @Override
  public final void onModeChanged(RenderModeManager.RenderMode paramRenderMode1, RenderModeManager.RenderMode paramRenderMode2) {}
  
  @Override
  public final void onModeChangedWithOptions(RenderModeManager.RenderMode paramRenderMode1, RenderModeManager.RenderMode paramRenderMode2, Callback paramCallback)
  {
    // Dragging is turned on only when leaving freeze or white page viewer for Y-up edition.
    if (((paramRenderMode1 == RenderModeManager.RenderMode.RENDER_MODE_FREEZE) || (paramRenderMode1 == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)) && (paramRenderMode2 == RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION))
    {
      CameraTouchController localCameraTouchController = this.cameraController;
      localCameraTouchController.dragEnabled = true;
      localCameraTouchController.defaultCamera.activate();
      // rotation axes from the camera direction projected onto the ground plane
      Vector3 localVector3 = localCameraTouchController.cameraHolder.perspectiveCamera.direction.cpy();
      // Zeroing y before normalising keeps yaw in the horizontal plane; a camera looking straight
      // down gives a zero vector here and no usable axes.
      localVector3.y = 0.0F;
      localVector3 = localVector3.nor();
      localCameraTouchController.yawAxis = Vector3.Y.cpy();
      // The pitch axis is horizontal and perpendicular to the view direction, from direction
      // crossed with up.
      localCameraTouchController.pitchAxis = localVector3.crs(Vector3.Y.cpy()).cpy();
    }
    // Any mode other than Y-up edition turns dragging off and clears the axes.
    if (paramRenderMode2 != RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION) {
      this.cameraController.reset();
    }
  }
  
  @Override
  public final void dispose()
  {
    this.cameraController = null;
  }
}
