/*
 * Builds and owns the two cameras of the 3D view: an orthographic one for the screen-space overlay
 * and a perspective one for the scene. The constructor configures both and registers the instance
 * as the ObjectRegistry listener. create() then hands both cameras to the SceneRenderer singleton,
 * so it must run after construction. Resizes update the viewports, and the ModelListener callbacks
 * copy the camera pose into and out of a ModelSnapshot.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.geometry.ModelListener;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

public final class CameraHolder implements ModelListener, OverlayScreen {
  /**
   * Initial field of view, computed once from the screen height; the perspective camera's own
   * fieldOfView can drift from it on resize.
   */
  public final float fov;
  private final RenderModeManager renderModeManager;
  public OrthographicCamera orthoCamera;
  public PerspectiveCamera perspectiveCamera;
  @SuppressWarnings("FieldCanBeLocal")
  private final Vector3 cameraOffset = new Vector3(2000, 2000, 2000);
  public final Vector3 cameraPosition = new Vector3();

  public CameraHolder(RenderModeManager modeManager) {
    orthoCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    orthoCamera.setToOrtho(false);
    // setToOrtho places the camera at half the width and height, so translating back by those
    // halves centres the view on the origin.
    orthoCamera.translate(-Gdx.graphics.getWidth() / 2f, -Gdx.graphics.getHeight() / 2f);
    orthoCamera.update();
    fov = (float) CameraInputHandler.computeAngle(Gdx.graphics.getHeight(),
            Gdx.graphics.getHeight(), 0f);
    perspectiveCamera =
            new PerspectiveCamera(fov, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    // Starts on the diagonal (2000, 2000, 2000) looking at the origin, with a clip range of 200 to
    // 50000 units.
    perspectiveCamera.position.set(cameraOffset);
    perspectiveCamera.lookAt(0, 0, 0);
    perspectiveCamera.near = 200;
    perspectiveCamera.far = 50000;
    perspectiveCamera.update();
    // The registry holds a single listener field, so this assignment replaces any earlier
    // listener.
    ObjectRegistry.getInstance().listener = this;
    renderModeManager = modeManager;
  }

  @Override
  public void create() {
    SceneRenderer.getInstance().is2D = false;
    SceneRenderer.getInstance().perspectiveCamera = perspectiveCamera;
    SceneRenderer.getInstance().overlayCamera = orthoCamera;
    // The static projection is built only once, sized to the screen at that moment; later create()
    // calls leave it unchanged.
    if (SceneRenderer.projection == null) {
      SceneRenderer.projection = new Matrix4();
      SceneRenderer.projection.setToOrtho2D(0f, 0f, Gdx.graphics.getWidth(),
              Gdx.graphics.getHeight());
    }
    SceneRenderer.getInstance().setRenderMode(renderModeManager.mode);
  }

  @Override
  public void resume() {}

  @Override
  public void render() {}

  @Override
  public void pause() {}

  @Override
  public void resize(int width, int height) {
    if ((perspectiveCamera != null && width != (int) perspectiveCamera.viewportWidth)
            || (height != (int) perspectiveCamera.viewportHeight)) {
      float oldHeight = perspectiveCamera.viewportHeight;
      perspectiveCamera.viewportWidth = width;
      perspectiveCamera.viewportHeight = height;
      // AR, freeze and white-page viewer modes keep their field of view, while every other mode
      // rescales it from the old and new viewport heights.
      if ((renderModeManager.mode != RenderModeManager.RenderMode.RENDER_MODE_AR)
              && (renderModeManager.mode != RenderModeManager.RenderMode.RENDER_MODE_FREEZE)
              && (renderModeManager.mode
                      != RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)) {
        perspectiveCamera.fieldOfView = (float) CameraInputHandler.computeAngle(
                perspectiveCamera.viewportHeight, oldHeight, perspectiveCamera.fieldOfView);
      }
      perspectiveCamera.update();
    }
    if (orthoCamera != null) {
      orthoCamera.setToOrtho(false, width, height);
      orthoCamera.update();
    }
  }

  @Override
  public void update() {}

  @Override
  public void hide() {
    orthoCamera.update();
    perspectiveCamera.update();
  }

  @Override
  public void onAttach(ModelSnapshot snapshot) {
    // Stores position, direction, up and field of view in the snapshot's min, max, center and
    // radius fields, using copies so later camera moves leave the snapshot intact.
    if (perspectiveCamera != null) {
      snapshot.min = perspectiveCamera.position.cpy();
      snapshot.max = perspectiveCamera.direction.cpy();
      snapshot.center = perspectiveCamera.up.cpy();
      snapshot.radius = perspectiveCamera.fieldOfView;
    }
  }

  @Override
  public void onDetach(ModelSnapshot snapshot) {
    // Restores the pose saved by onAttach using the same field mapping.
    if (perspectiveCamera != null) {
      perspectiveCamera.position.set(snapshot.min);
      perspectiveCamera.direction.set(snapshot.max);
      perspectiveCamera.up.set(snapshot.center);
      perspectiveCamera.fieldOfView = snapshot.radius;
    }
  }
}
