/*
 * Draws the gradient render pass for renderables whose RenderSettings mark them SHADER_GRADIENT. A
 * caller fills the public params before drawing, and begin records the camera. render then binds
 * params.texture to unit 0, uploads the tile, isBelow, haloSize, center and projection uniforms,
 * and draws with GL blending switched on only for that call.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.gradient;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.MaterialShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

public final class RadialGradientShader extends MaterialShader {
  public Params params;
  /**
   * Set in begin and read in render for u_projTrans, so begin must run before render.
   */
  private Camera camera;

  public RadialGradientShader(Renderable renderable, ShaderConfig settings) {
    super(renderable, settings);
    // This is a static libGDX switch, so it affects every ShaderProgram. With it off, setting a
    // uniform that the GLSL does not declare is not treated as an error.
    ShaderProgram.pedantic = false;
    params = new Params();
  }

  @Override
  public final void begin(Camera camera, RenderContext context) {
    super.begin(camera, context);
    this.camera = camera;
  }

  @Override
  public final boolean canRender(Renderable renderable) {
    // userData must be a RenderSettings. Any other type makes this cast throw ClassCastException.
    return super.canRender(renderable)
        && ((RenderSettings) renderable.userData).renderPass
            == SceneRenderer.ShaderType.SHADER_GRADIENT;
  }

  @Override
  public final void render(Renderable renderable) {
    // When no texture is set, nothing is drawn, not even the base render.
    if (params.texture != null) {
      Gdx.gl.glEnable(GL20.GL_BLEND);

      // Unit 0 matches the u_texture sampler value set below.
      params.texture.bind(0);
      if (params.tile != null) program.setUniformf("tile", params.tile);
      // GLSL receives the boolean as a float: true becomes 1.0 and false becomes 0.0.
      program.setUniformf("isBelow", params.isBelow ? 1f : 0f);
      program.setUniformf("haloSize", params.haloSize);
      program.setUniformf("center", params.center);
      program.setUniformMatrix("u_projTrans", camera.combined);
      program.setUniformi("u_texture", 0);

      super.render(renderable);
      Gdx.gl.glDisable(GL20.GL_BLEND);
    }
  }

  @Override
  public final void dispose() {
    // params becomes null, so render must not be called on this shader after dispose.
    if (program != null) program.dispose();
    params = null;
  }

  @Override
  public final int compareTo(Shader other) {
    // Every pair compares as equal, so sorting places these shaders in no relative order.
    return 0;
  }

  /**
   * These are per-draw inputs that the caller writes before render. texture gates drawing, and a
   * null tile skips its uniform.
   */
  public static final class Params extends ShaderConfig {
    public Texture texture;
    public Vector2 tile;
    public boolean isBelow;
    public Vector3 center;
    public float haloSize;
  }
}
