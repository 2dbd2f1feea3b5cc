/*
 * Material shader for materials whose ShadeTypeAttribute is COOKTORRANCE, built on the shared
 * Phong base. createPrefix turns lights, bones and material attributes into GLSL #define lines and
 * appends them after the base prefix. initBase adds a ShaderUniforms helper once the base is set
 * up, and canRender limits the shader to matching materials. register and registerVariant add a
 * COOKTORRANCE factory to PhongShaderProvider and ShaderProviders respectively.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.material;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.graphics.CoeffAttribute;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.graphics.data.Material2.MaterialType;
import com.talrerel.render.shade.ShadeTypeAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProviders;
import com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms.ShaderUniforms;

public final class CookTorranceShader extends PhongShaderBase {

  /**
   * Created in initBase, so it stays null until initBase has run.
   */
  private ShaderUniforms uniforms;

  public CookTorranceShader(Renderable renderable, DefaultShader.Config config) {
    super(renderable, config);
  }

  public static void register() {
    PhongShaderProvider.register(MaterialType.COOKTORRANCE, new CookTorranceShaderProvider());
  }

  public static void registerVariant() {
    ShaderProviders.register(MaterialType.COOKTORRANCE, new com.talrerel.osmose.visualization.gdxengine.render.shader.providers.CookTorranceShaderProvider());
  }

  @Override
  public final void initBase(Renderable renderable, DefaultShader.Config config, ShaderProgram program) {
    // The base runs its initialization first. Only after that is the uniform helper built on this
    // shader and asked to register its uniforms.
    super.initBase(renderable, config, program);
    uniforms = new ShaderUniforms(this);
    uniforms.registerUniforms();
  }

  /** Builds the GLSL #define prefix from the lights, bones and material attributes. */
  @Override
  public final String createPrefix(final Renderable renderable, final DefaultShader.Config config) {
    final Attributes attributes = combineAttributes(renderable);
    com.badlogic.gdx.utils.StringBuilder s = new com.badlogic.gdx.utils.StringBuilder("");

    // Bit mask of the mesh's vertex attribute usages, used below to test for normal or tangent
    // data.
    final long mask = renderable.meshPart.mesh.getVertexAttributes().getMask();

    // This is an exact class match. A subclass of ShaderConfig, or a plain DefaultShader.Config,
    // skips the light and bone defines entirely and leaves only the material flags from the loop.
    if (config
        .getClass()
        .equals(
            com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig
                .class)) {
      com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig settings =
          (com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig)
              config;
      // Lighting defines need normal data on the mesh, as judged by hasFlag, and a non-null
      // environment. Fog is flagged only inside this block.
      if (hasFlag(mask, VertexAttributes.Usage.Normal)
          || hasFlag(mask, VertexAttributes.Usage.Tangent | VertexAttributes.Usage.BiNormal))
        if (renderable.environment != null
            && config
                .getClass()
                .equals(
                    com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX
                        .ShaderConfig.class)) {
          s.append("#define lightingFlag\n");
          s.append("#define ambientCubemapFlag\n");
          // For example, directionalLightCount 2 yields the line #define numDirectionalLights 2.
          // The point and spot counts follow the same form.
          s.append("#define numDirectionalLights ")
              .append(String.valueOf(settings.directionalLightCount))
              .append("\n");
          s.append("#define numPointLights ")
              .append(String.valueOf(settings.pointLightCount))
              .append("\n");
          s.append("#define numSpotLights ")
              .append(String.valueOf(settings.spotLightCount))
              .append("\n");
          if (attributes.has(ColorAttribute.Fog)) s.append("#define fogFlag\n");
        }

      // Skinning is declared only when the renderable carries bones and maxBones is positive; for
      // example, maxBones 12 gives #define numBones 12. This test does not depend on the mesh
      // having normals.
      if (renderable.bones != null && settings.maxBones > 0)
        s.append("#define numBones ").append(String.valueOf(settings.maxBones)).append("\n");
    }

    for (final Attribute attribute : attributes) {
      final long type = attribute.type;
      if (type == BlendingAttribute.Type) s.append("#define blendedFlag\n");

      // Every texture attribute must be a TextureMapAttribute, or the cast throws. An alias of
      // diffuseTexture with uvIndex 0 yields diffuseTextureFlag and diffuseTextureTexCoord0.
      if (TextureAttribute.is(type)) {
        s.append("#define ").append(((TextureMapAttribute) attribute).alias).append("Flag\n");
        s.append("#define ")
            .append(((TextureMapAttribute) attribute).alias)
            .append("TexCoord")
            .append(String.valueOf(((TextureAttribute) attribute).uvIndex))
            .append("\n");
      }

      // Emits the flag plus the texture coordinate index; for example, index 1 gives #define
      // alphaMaskTexCoord1.
      if (type == AlphaMaskAttribute.ALPHA_MASK) {
        s.append("#define alphaMaskFlag\n");
        s.append("#define alphaMaskTexCoord")
            .append(String.valueOf(((AlphaMaskAttribute) attribute).index))
            .append("\n");
      }

      if (type == ColorAttribute.Diffuse) s.append("#define diffuseColorFlag\n");
      if (type == ColorAttribute.Specular) s.append("#define specularColorFlag\n");
      if (type == ColorAttribute.Reflection) s.append("#define reflectionColorFlag\n");
      if (type == ColorAttribute.Emissive) s.append("#define emissiveColorFlag\n");
      if (type == FloatAttribute.AlphaTest) s.append("#define alphaTestFlag\n");
      if (type == FloatAttribute.Shininess) s.append("#define shininessFlag\n");

      // Unlike the default material shader, this one also flags the diffuse and specular
      // coefficient attributes.
      if (type == CoeffAttribute.DIFFUSE_COEFF) s.append("#define diffuseCoeffFlag\n");
      if (type == CoeffAttribute.SPECULAR_COEFF) s.append("#define specularCoeffFlag\n");
    }

    // The base prefix comes first, and these defines follow it.
    return super.createPrefix(renderable, config) + s.toString();
  }

  @Override
  public final boolean canRender(Renderable renderable) {
    final ShadeTypeAttribute shade =
        (ShadeTypeAttribute) renderable.material.get(ShadeTypeAttribute.SHADE_TYPE);
    // A ShadeTypeAttribute set to COOKTORRANCE is required. A material without one is rejected
    // before super.canRender is consulted.
    return shade != null && shade.shadeType == MaterialType.COOKTORRANCE && super.canRender(renderable);
  }

  /**
   * Factory used by register(). Each call builds a new shader for the given renderable and config.
   */
  public static final class CookTorranceShaderProvider implements PhongShaderProvider.ShaderFactory {
    @Override
    public final PhongShaderBase create(Renderable renderable, DefaultShader.Config settings) {
      return new CookTorranceShader(renderable, settings);
    }
  }
}
