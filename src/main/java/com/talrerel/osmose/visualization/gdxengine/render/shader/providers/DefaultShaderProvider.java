/*
 * Maps each Resolution to a ShaderConfig whose GLSL sources come from the 3d/shaders/default
 * internal assets. Three vertex/fragment file pairs are loaded in the constructor, cached in
 * static strings on first use, and wrapped in fresh ShaderConfig objects stored per instance.
 * forResolution then serves lookups from that map. The constructor depends on Gdx.files, so it can
 * only run once the libGDX application is up.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

import java.util.EnumMap;
import java.util.Map;

public final class DefaultShaderProvider implements ShaderProvider
{
  /**
   * Holds exactly the LOW, MEDIUM and HIGH entries after construction. Nothing in this class
   * changes it later.
   */
  private Map<Resolution, ShaderConfig> shadersByResolution = new EnumMap<>(Resolution.class);

  public DefaultShaderProvider()
  {
    final Map<Resolution, ShaderConfig> shaders = shadersByResolution;
    Resolution resolution;


    resolution = Resolution.LOW;
    // The assignment inside the parentheses stores the loaded text back into the static field, so
    // only the first instance pays for the file read. A failed read leaves the field null, so a
    // later construction retries it.
    final String lowVertexSource = (DefaultShaderProvider.lowVertexSource = (DefaultShaderProvider.lowVertexSource != null) ?
                          DefaultShaderProvider.lowVertexSource :
                          Gdx.files.internal("3d/shaders/default/default_LD.vertex.glsl").readString());
    final String lowFragmentSource = (DefaultShaderProvider.lowFragmentSource = (DefaultShaderProvider.lowFragmentSource != null) ?
                           DefaultShaderProvider.lowFragmentSource :
                           Gdx.files.internal("3d/shaders/default/default_LD.fragment.glsl").readString());
    // The ShaderConfig is new per instance; only the source strings are reused between instances.
    shaders.put(resolution, new ShaderConfig(lowVertexSource, lowFragmentSource));


    resolution = Resolution.MEDIUM;
    final String mediumVertexSource = (DefaultShaderProvider.mediumVertexSource = (DefaultShaderProvider.mediumVertexSource != null) ?
                             DefaultShaderProvider.mediumVertexSource :
                             Gdx.files.internal("3d/shaders/default/default_MD.vertex.glsl").readString());
    final String mediumFragmentSource = (DefaultShaderProvider.mediumFragmentSource = (DefaultShaderProvider.mediumFragmentSource != null) ?
                               DefaultShaderProvider.mediumFragmentSource :
                               Gdx.files.internal("3d/shaders/default/default_MD.fragment.glsl").readString());
    shaders.put(resolution, new ShaderConfig(mediumVertexSource, mediumFragmentSource));


    resolution = Resolution.HIGH;
    // The unsuffixed default files are used for HIGH, in contrast with the _LD and _MD files used
    // for the lower levels.
    final String highVertexSource = (DefaultShaderProvider.highVertexSource = (DefaultShaderProvider.highVertexSource != null) ?
                          DefaultShaderProvider.highVertexSource :
                          Gdx.files.internal("3d/shaders/default/default.vertex.glsl").readString());
    final String highFragmentSource = (DefaultShaderProvider.highFragmentSource = (DefaultShaderProvider.highFragmentSource != null) ?
                            DefaultShaderProvider.highFragmentSource :
                            Gdx.files.internal("3d/shaders/default/default.fragment.glsl").readString());
    shaders.put(resolution, new ShaderConfig(highVertexSource, highFragmentSource));
  }

  // Sources
  private static String lowVertexSource, lowFragmentSource;
  /**
   * Class-level caches shared by all instances. The constructor's locals of the same names hide
   * these fields, so access inside the constructor goes through the class name.
   */
  private static String mediumVertexSource, mediumFragmentSource;
  private static String highVertexSource, highFragmentSource;

  @Override
  public final ShaderConfig forResolution(final Resolution resolution)
  {
    // A null argument fails containsKey on an EnumMap and therefore reaches the exception branch.
    // The three enum constants are always present.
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
