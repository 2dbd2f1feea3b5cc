/*
 * Provides a ShaderConfig per Resolution from the 3d/shaders/lambert internal assets, using one
 * source pair for LOW and a second pair shared by MEDIUM and HIGH. The constructor reads each pair
 * the first time any instance is built, caches the text in static fields, and fills a per-instance
 * EnumMap. forResolution serves lookups from that map.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

import java.util.EnumMap;
import java.util.Map;

public final class LambertShaderProvider implements ShaderProvider
{
  /**
   * Cache for the sources behind the MEDIUM and HIGH entries, shared by every instance of the
   * class.
   */
  private static String sharedVertexSource, sharedFragmentSource;
  private static String lowVertexSource, lowFragmentSource;
  /**
   * Contains three keys but only two distinct ShaderConfig objects, because MEDIUM and HIGH point
   * to the same instance.
   */
  private Map<Resolution, ShaderConfig> shadersByResolution = new EnumMap<>(Resolution.class);

  public LambertShaderProvider()
  {

    final String sharedVertexSource;
    final String sharedFragmentSource;
    final ShaderConfig shared;

    // Medium and high resolutions share the same shader.
    sharedVertexSource = (LambertShaderProvider.sharedVertexSource = (LambertShaderProvider.sharedVertexSource != null) ?
                                                                     LambertShaderProvider.sharedVertexSource :
                          Gdx.files.internal(
                              "3d/shaders/lambert/lambert.vertex.glsl").readString());

    // As with the vertex source, the static cache is read if set; otherwise the file text is
    // loaded and stored back into it.
    sharedFragmentSource = (LambertShaderProvider.sharedFragmentSource = (LambertShaderProvider.sharedFragmentSource != null) ?
                                                                         LambertShaderProvider.sharedFragmentSource :
                            Gdx.files.internal(
                                "3d/shaders/lambert/lambert.fragment.glsl").readString());
    // One ShaderConfig is built here and reused for two keys, so forResolution(MEDIUM) and
    // forResolution(HIGH) return the same object.
    shared = new ShaderConfig(sharedVertexSource, sharedFragmentSource);

    final Map<Resolution, ShaderConfig> shaders = this.shadersByResolution;
    Resolution resolution;

    resolution = Resolution.LOW;
    // LOW alone reads the _LD files. The locals shadow the static fields, hence the
    // class-qualified names.
    final String lowVertexSource = (LambertShaderProvider.lowVertexSource = (LambertShaderProvider.lowVertexSource != null) ?
                          LambertShaderProvider.lowVertexSource :
                          Gdx.files.internal("3d/shaders/lambert/lambert_LD.vertex.glsl").readString());
    final String lowFragmentSource =
        (LambertShaderProvider.lowFragmentSource = (LambertShaderProvider.lowFragmentSource != null) ?
                    LambertShaderProvider.lowFragmentSource :
                    Gdx.files.internal("3d/shaders/lambert/lambert_LD.fragment.glsl").readString());

    shaders.put(resolution, new ShaderConfig(lowVertexSource, lowFragmentSource));

    // Both keys receive the same reference, so any change made to this ShaderConfig through one
    // resolution is seen through the other.
    this.shadersByResolution.put(Resolution.MEDIUM, shared);
    this.shadersByResolution.put(Resolution.HIGH, shared);
  }

  @Override
  public final ShaderConfig forResolution(final Resolution resolution)
  {
    // EnumMap reports false for a null key, so null is the only argument that reaches the
    // exception.
    if (this.shadersByResolution.containsKey(resolution))
    {
      return this.shadersByResolution.get(resolution);
    }
    else
    {
      throw new IllegalArgumentException("Unsuported resolution type : " + resolution);
    }
  }
}
