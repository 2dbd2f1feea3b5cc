/*
 * Registers the nine camera and screen uniforms from CameraUniforms on a given shader, pairing
 * each with its setter, and keeps the index register returns for each in a public field.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms;

import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;

public final class LightUniforms {
  /**
   * All indices stay zero until register runs.
   */
  public int projTrans;
  public int viewTrans;
  public int projViewTrans;
  public int cameraPosition;
  public int cameraDirection;
  public int cameraUp;
  public int cameraRight;
  public int cameraNearFar;
  public int screenSize;

  public BaseShader shader;

  public LightUniforms(BaseShader shader) {

    this.shader = shader;
  }

  /**
   * Must run before the shader's init, which resolves locations only for uniforms registered so
   * far.
   */
  final public void register() {
    projTrans = shader.register(CameraUniforms.PROJ_TRANS, CameraUniforms.PROJ_TRANS_SETTER);
    viewTrans = shader.register(CameraUniforms.VIEW_TRANS, CameraUniforms.VIEW_TRANS_SETTER);
    projViewTrans = shader.register(CameraUniforms.PROJ_VIEW_TRANS, CameraUniforms.PROJ_VIEW_TRANS_SETTER);
    cameraPosition = shader.register(CameraUniforms.CAMERA_POSITION, CameraUniforms.CAMERA_POSITION_SETTER);
    cameraDirection = shader.register(CameraUniforms.CAMERA_DIRECTION, CameraUniforms.CAMERA_DIRECTION_SETTER);
    cameraUp = shader.register(CameraUniforms.CAMERA_UP, CameraUniforms.CAMERA_UP_SETTER);
    cameraRight = shader.register(CameraUniforms.CAMERA_RIGHT, CameraUniforms.CAMERA_RIGHT_SETTER);
    cameraNearFar = shader.register(CameraUniforms.CAMERA_NEAR_FAR, CameraUniforms.CAMERA_NEAR_FAR_SETTER);
    screenSize = shader.register(CameraUniforms.SCREEN_SIZE, CameraUniforms.SCREEN_SIZE_SETTER);
  }
}
