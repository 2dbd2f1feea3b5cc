/*
 * Builds a ShaderConfig for each Resolution from GLSL files in the 3d/shaders/phong internal
 * assets. The constructor loads three vertex/fragment pairs, caching each string in a static field
 * so only the first instance reads from disk. It stores new ShaderConfig objects in an instance
 * EnumMap that forResolution queries. Because it reads through Gdx.files, construction must follow
 * libGDX application startup.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

import java.util.EnumMap;
import java.util.Map;

public final class PhongShaderProvider implements ShaderProvider
{
  /**
   * Populated in the constructor with LOW, MEDIUM and HIGH; there is no other writer.
   */
  private Map<Resolution, ShaderConfig> shadersByResolution = new EnumMap<>(Resolution.class);

  public PhongShaderProvider()
  {
    final Map<Resolution, ShaderConfig> shaders = shadersByResolution;
    Resolution resolution;

    resolution = Resolution.LOW;
    // The conditional keeps an already cached string and otherwise reads the file; the outer
    // assignment stores whichever value results. If a read throws, the cache stays null and is
    // retried on the next construction.
    final String lowVertexSource = (PhongShaderProvider.lowVertexSource = PhongShaderProvider.lowVertexSource != null ?
                          PhongShaderProvider.lowVertexSource :
                          Gdx.files.internal("3d/shaders/phong/phong_LD.vertex.glsl").readString());
    final String lowFragmentSource = (PhongShaderProvider.lowFragmentSource = (PhongShaderProvider.lowFragmentSource != null) ?
                           PhongShaderProvider.lowFragmentSource :
                           Gdx.files.internal("3d/shaders/phong/phong_LD.fragment.glsl").readString());
    // A fresh ShaderConfig per instance and resolution, built around the shared source strings.
    shaders.put(resolution, new ShaderConfig(lowVertexSource, lowFragmentSource));

    resolution = Resolution.MEDIUM;
    final String mediumVertexSource = (PhongShaderProvider.mediumVertexSource = (PhongShaderProvider.mediumVertexSource != null) ?
                             PhongShaderProvider.mediumVertexSource :
                             Gdx.files.internal("3d/shaders/phong/phong_MD.vertex.glsl").readString());
    final String mediumFragmentSource = (PhongShaderProvider.mediumFragmentSource = (PhongShaderProvider.mediumFragmentSource != null) ?
                               PhongShaderProvider.mediumFragmentSource :
                               Gdx.files.internal("3d/shaders/phong/phong_MD.fragment.glsl").readString());
    shaders.put(resolution, new ShaderConfig(mediumVertexSource, mediumFragmentSource));

    resolution = Resolution.HIGH;
    // HIGH takes the plain phong files, while LOW and MEDIUM take the _LD and _MD variants.
    final String highVertexSource = (PhongShaderProvider.highVertexSource = (PhongShaderProvider.highVertexSource != null) ?
                          PhongShaderProvider.highVertexSource :
                          Gdx.files.internal("3d/shaders/phong/phong.vertex.glsl").readString());
    final String highFragmentSource = (PhongShaderProvider.highFragmentSource = (PhongShaderProvider.highFragmentSource != null) ?
                            PhongShaderProvider.highFragmentSource :
                            Gdx.files.internal("3d/shaders/phong/phong.fragment.glsl").readString());
    shaders.put(resolution, new ShaderConfig(highVertexSource, highFragmentSource));
  }

  // Sources
  private static String lowVertexSource, lowFragmentSource;
  /**
   * These static fields outlive any single instance and are shadowed inside the constructor by
   * locals with the same names.
   */
  private static String mediumVertexSource, mediumFragmentSource;
  private static String highVertexSource, highFragmentSource;

  @Override
  public final ShaderConfig forResolution(final Resolution resolution)
  {
    // Null is the only value that fails this check, since EnumMap.containsKey(null) is false and
    // every constant was added.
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
