/*
 * Supplies a ShaderConfig for each Resolution, loaded from GLSL files under 3d/shaders/velvet in
 * the internal assets. The constructor fetches three vertex/fragment pairs, keeping each string in
 * a static cache so repeated construction does no further file reads. It places new ShaderConfig
 * objects in an instance EnumMap, and forResolution returns entries from that map. Gdx.files must
 * already be initialised when the constructor runs.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

import java.util.EnumMap;
import java.util.Map;

public final class VelvetShaderProvider implements ShaderProvider
{
  /**
   * After construction it holds one entry for each Resolution constant and is never modified
   * afterwards.
   */
  private Map<Resolution, ShaderConfig> shadersByResolution = new EnumMap<>(Resolution.class);

  public VelvetShaderProvider()
  {
    final Map<Resolution, ShaderConfig> shaders = shadersByResolution;
    Resolution resolution;


    resolution = Resolution.LOW;
    // A cached string is reused when present. Otherwise the file is read and the text is assigned
    // back to the static field for later instances. A throwing read leaves the field null.
    final String lowVertexSource = (VelvetShaderProvider.lowVertexSource = (VelvetShaderProvider.lowVertexSource != null) ?
                          VelvetShaderProvider.lowVertexSource :
                          Gdx.files.internal("3d/shaders/velvet/velvet_LD.vertex.glsl").readString());
    final String lowFragmentSource =
        (VelvetShaderProvider.lowFragmentSource = (VelvetShaderProvider.lowFragmentSource != null) ?
                    VelvetShaderProvider.lowFragmentSource :
                    Gdx.files.internal("3d/shaders/velvet/velvet_LD.fragment.glsl").readString());
    // The ShaderConfig objects are per instance; only the strings are shared between instances.
    shaders.put(resolution, new ShaderConfig(lowVertexSource, lowFragmentSource));


    resolution = Resolution.MEDIUM;
    final String mediumVertexSource = (VelvetShaderProvider.mediumVertexSource = (VelvetShaderProvider.mediumVertexSource != null) ?
                             VelvetShaderProvider.mediumVertexSource :
                             Gdx.files.internal("3d/shaders/velvet/velvet_MD.vertex.glsl").readString());
    final String mediumFragmentSource = (VelvetShaderProvider.mediumFragmentSource = (VelvetShaderProvider.mediumFragmentSource != null) ?
                               VelvetShaderProvider.mediumFragmentSource :
                               Gdx.files.internal("3d/shaders/velvet/velvet_MD.fragment.glsl").readString());
    shaders.put(resolution, new ShaderConfig(mediumVertexSource, mediumFragmentSource));


    resolution = Resolution.HIGH;
    // The suffix-free velvet files serve HIGH; LOW and MEDIUM use the _LD and _MD files.
    final String highVertexSource = (VelvetShaderProvider.highVertexSource = (VelvetShaderProvider.highVertexSource != null) ?
                          VelvetShaderProvider.highVertexSource :
                          Gdx.files.internal("3d/shaders/velvet/velvet.vertex.glsl").readString());
    final String highFragmentSource = (VelvetShaderProvider.highFragmentSource = (VelvetShaderProvider.highFragmentSource != null) ?
                            VelvetShaderProvider.highFragmentSource :
                            Gdx.files.internal("3d/shaders/velvet/velvet.fragment.glsl").readString());
    shaders.put(resolution, new ShaderConfig(highVertexSource, highFragmentSource));
  }

  /**
   * Shared across every instance and hidden in the constructor by same-named locals, which is why
   * the constructor uses class-qualified access.
   */
  private static String lowVertexSource, lowFragmentSource;
  private static String mediumVertexSource, mediumFragmentSource;
  private static String highVertexSource, highFragmentSource;

  @Override
  public final ShaderConfig forResolution(final Resolution resolution)
  {
    // Because every constant is present and EnumMap.containsKey(null) returns false, only a null
    // resolution throws.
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
