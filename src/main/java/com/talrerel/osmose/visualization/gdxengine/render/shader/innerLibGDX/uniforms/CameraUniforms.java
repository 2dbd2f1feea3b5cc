/*
 * Defines camera and viewport uniforms by their shader names together with global setters that
 * fill them from the shader's current camera. Each Uniform uses an overall mask of zero, so it is
 * valid whatever attributes a renderable carries. As GlobalSetters they run once per begin rather
 * than per renderable, reading shader.camera as begin set it, and they ignore the renderable and
 * attribute arguments. LightUniforms pairs each uniform with its setter when registering them on a
 * shader.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.GlobalSetter;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Setter;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Uniform;

public final class CameraUniforms {
  /**
   * The alias must match the uniform name declared in the shader source; a name absent from the
   * program simply gets no location.
   */
  public static final Uniform PROJ_TRANS = new Uniform("u_projTrans", (byte) 0);
  public static final Uniform VIEW_TRANS = new Uniform("u_viewTrans", (byte) 0);
  public static final Uniform PROJ_VIEW_TRANS = new Uniform("u_projViewTrans", (byte) 0);
  public static final Uniform CAMERA_POSITION = new Uniform("u_cameraPosition", (byte) 0);
  public static final Uniform CAMERA_DIRECTION = new Uniform("u_cameraDirection", (byte) 0);
  public static final Uniform CAMERA_UP = new Uniform("u_cameraUp", (byte) 0);
  public static final Uniform CAMERA_RIGHT = new Uniform("u_cameraRight", (byte) 0);
  public static final Uniform CAMERA_NEAR_FAR = new Uniform("u_cameraNearFar", (byte) 0);

  /**
   * Registered like the camera uniforms although it comes from the viewport size rather than the
   * camera's orientation.
   */
  public static final Uniform SCREEN_SIZE = new Uniform("u_screenSize", (byte) 0);


  // Send the camera projection matrix to the shader
  public static final Setter PROJ_TRANS_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      // Reads the camera passed to begin, so the camera must be updated before begin for these
      // matrices to be current.
      shader.set(uniformLocation, shader.camera.projection);
    }
  };

  // Send the camera view matrix to the shader
  public static final Setter VIEW_TRANS_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      shader.set(uniformLocation, shader.camera.view);
    }
  };

  // Send the camera combined matrix to the shader
  public static final Setter PROJ_VIEW_TRANS_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      shader.set(uniformLocation, shader.camera.combined);
    }
  };

  // Send the camera position, with a far-plane based factor in w, to the shader
  public static final Setter CAMERA_POSITION_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      // The w component is 1.1881 divided by the square of the far plane; with far 100 it is
      // 1.1881 / 10000 = 0.00011881, and a far of zero yields infinity.
      shader.set(uniformLocation, shader.camera.position.x, shader.camera.position.y,
          shader.camera.position.z, 1.1881f / (shader.camera.far * shader.camera.far));
    }
  };

  // Send the camera direction to the shader
  public static final Setter CAMERA_DIRECTION_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      shader.set(uniformLocation, shader.camera.direction);
    }
  };

  // Send the camera up vector to the shader
  public static final Setter CAMERA_UP_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      shader.set(uniformLocation, shader.camera.up);
    }
  };

  // Send the camera right vector (up x direction) to the shader
  public static final Setter CAMERA_RIGHT_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      // cpy keeps camera.up unchanged; with up (0,1,0) and direction (0,0,-1) the cross product is
      // (-1,0,0), already unit length.
      shader.set(uniformLocation, shader.camera.up.cpy().crs(shader.camera.direction).nor());
    }
  };

  // Send the camera near and far planes to the shader
  public static final Setter CAMERA_NEAR_FAR_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      // Sent as a two-component value, near first then far.
      shader.set(uniformLocation, shader.camera.near, shader.camera.far);
    }
  };

  // Send the viewport size to the shader
  public static final Setter SCREEN_SIZE_SETTER = new GlobalSetter() {
    @Override
    public final void set(final BaseShader shader, final int uniformLocation, final Renderable renderable, final Attributes combinedAttributes) {
      // Uses the camera's viewport width and height, not the window size in pixels.
      shader.set(uniformLocation, shader.camera.viewportWidth, shader.camera.viewportHeight);
    }
  };
}
