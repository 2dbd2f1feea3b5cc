/*
 * Supplies radial-gradient shaders. The constructor loads the vertex and fragment GLSL sources
 * once from internal assets, and create wraps each renderable it is given in a new
 * RadialGradientShader that shares that one configuration.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.gradient;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderFactory;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

public final class RadialGradientProvider implements ShaderFactory {

  private ShaderConfig settings;

  /**
   * The files are read through Gdx.files, so construct this only after the libGDX application has
   * started.
   */
  public RadialGradientProvider() {
    settings =
        new ShaderConfig(
            Gdx.files.internal("3d/shaders/radialGradient.vertex.glsl").readString(),
            Gdx.files.internal("3d/shaders/radialGradient.fragment.glsl").readString());
  }

  @Override
  public final BaseShader create(Renderable renderable) {
    return new RadialGradientShader(renderable, settings);
  }
}
