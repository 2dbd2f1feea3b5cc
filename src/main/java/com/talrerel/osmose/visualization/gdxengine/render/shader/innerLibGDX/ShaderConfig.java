/*
 * Adds light counts and a bone limit to libGDX's DefaultShader config; MaterialShader writes them
 * into its define prefix, and the two-argument constructor passes shader sources to the parent.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

public class ShaderConfig extends DefaultShader.Config {
  public int directionalLightCount = 2;
  public int pointLightCount = 5;
  public int maxBones = 12;
  public int spotLightCount;

  public ShaderConfig() {}

  public ShaderConfig(
      final String vertexShader,
      final String fragmentShader) {
    super(vertexShader, fragmentShader);
  }
}
