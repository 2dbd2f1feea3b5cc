/*
 * Supplies a ShaderConfig for each Resolution, built from GLSL vertex and fragment sources read
 * from the 3d/shaders/cookTorrance internal asset directory. The constructor reads each of the
 * three source pairs at most once per class, keeps the strings in static fields, and wraps them in
 * new ShaderConfig objects held in a per-instance EnumMap. forResolution afterwards only looks
 * entries up and never touches files. Construction reads through Gdx.files, so it must happen
 * after the libGDX application has started and set that field.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

import java.util.EnumMap;
import java.util.Map;

public final class CookTorranceShaderProvider implements ShaderProvider
{
  /**
   * Filled by the constructor with one entry for each of the three Resolution constants, so once
   * construction finishes only a null key can miss.
   */
  private Map<Resolution, ShaderConfig> shadersByResolution = new EnumMap<>(Resolution.class);

  public CookTorranceShaderProvider()
  {
    final Map<Resolution, ShaderConfig> shaders = shadersByResolution;
    Resolution resolution;


    resolution = Resolution.LOW;
    // The file is read only while the static cache is null, and the result is written back, so
    // later instances reuse the string without file access. If readString throws for a missing
    // file, the field stays null and the next construction tries again.
    final String lowVertexSource = (CookTorranceShaderProvider.lowVertexSource = (CookTorranceShaderProvider.lowVertexSource != null) ?
                          CookTorranceShaderProvider.lowVertexSource :
                          Gdx.files.internal("3d/shaders/cookTorrance/cookTorrance_LD.vertex.glsl").readString());
    final String lowFragmentSource = (CookTorranceShaderProvider.lowFragmentSource = (CookTorranceShaderProvider.lowFragmentSource != null) ?
                           CookTorranceShaderProvider.lowFragmentSource :
                           Gdx.files.internal("3d/shaders/cookTorrance/cookTorrance_LD.fragment.glsl")
                               .readString());
    // Every instance builds its own ShaderConfig objects even though the source strings behind
    // them are shared across instances.
    shaders.put(resolution, new ShaderConfig(lowVertexSource, lowFragmentSource));


    resolution = Resolution.MEDIUM;
    final String mediumVertexSource = (CookTorranceShaderProvider.mediumVertexSource = (CookTorranceShaderProvider.mediumVertexSource != null) ?
                             CookTorranceShaderProvider.mediumVertexSource :
                             Gdx.files.internal("3d/shaders/cookTorrance/cookTorrance_MD.vertex.glsl")
                                 .readString());
    final String mediumFragmentSource = (CookTorranceShaderProvider.mediumFragmentSource = (CookTorranceShaderProvider.mediumFragmentSource != null) ?
                               CookTorranceShaderProvider.mediumFragmentSource :
                               Gdx.files.internal("3d/shaders/cookTorrance/cookTorrance_MD.fragment.glsl")
                                   .readString());
    shaders.put(resolution, new ShaderConfig(mediumVertexSource, mediumFragmentSource));


    resolution = Resolution.HIGH;
    // HIGH reads the files without a suffix, while LOW and MEDIUM read the _LD and _MD variants.
    final String highVertexSource = (CookTorranceShaderProvider.highVertexSource = (CookTorranceShaderProvider.highVertexSource != null) ?
                          CookTorranceShaderProvider.highVertexSource :
                          Gdx.files.internal("3d/shaders/cookTorrance/cookTorrance.vertex.glsl").readString());
    final String highFragmentSource =
        (CookTorranceShaderProvider.highFragmentSource = (CookTorranceShaderProvider.highFragmentSource != null) ?
                    CookTorranceShaderProvider.highFragmentSource :
                    Gdx.files.internal("3d/shaders/cookTorrance/cookTorrance.fragment.glsl")
                        .readString());
    shaders.put(resolution, new ShaderConfig(highVertexSource, highFragmentSource));
  }

  // Sources
  private static String lowVertexSource, lowFragmentSource;
  /**
   * These are static, so the cached sources are shared by every instance for as long as the class
   * stays loaded. The constructor's locals shadow these names, which is why it qualifies them with
   * the class name.
   */
  private static String mediumVertexSource, mediumFragmentSource;
  private static String highVertexSource, highFragmentSource;

  @Override
  public final ShaderConfig forResolution(final Resolution resolution)
  {
    // EnumMap.containsKey returns false for null, so a null resolution ends in the
    // IllegalArgumentException rather than a NullPointerException.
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
