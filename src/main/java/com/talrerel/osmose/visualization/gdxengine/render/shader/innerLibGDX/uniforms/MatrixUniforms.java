/*
 * Registers libGDX's four standard matrix uniforms (world, view-world, projection-view-world and
 * normal matrix) with one BaseShader, and keeps the index each registration returns.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms;

import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/**
 * Holds the locations returned when the world matrix uniforms are registered on one shader.
 */
public final class MatrixUniforms {
  public int worldTrans;
  public int viewWorldTrans;
  public int projViewWorldTrans;
  public int normalMatrix;

  public BaseShader shader;

  public MatrixUniforms(BaseShader shader) {
    this.shader = shader;
  }

  /**
   * BaseShader accepts registrations only before it is initialized, so this must run before init;
   * until it runs, all four fields are 0.
   */
  public void register() {
    worldTrans = shader.register(DefaultShader.Inputs.worldTrans, DefaultShader.Setters.worldTrans);
    viewWorldTrans = shader.register(DefaultShader.Inputs.viewWorldTrans, DefaultShader.Setters.viewWorldTrans);
    projViewWorldTrans = shader.register(DefaultShader.Inputs.projViewWorldTrans, DefaultShader.Setters.projViewWorldTrans);
    normalMatrix = shader.register(DefaultShader.Inputs.normalMatrix, DefaultShader.Setters.normalMatrix);
  }
}
