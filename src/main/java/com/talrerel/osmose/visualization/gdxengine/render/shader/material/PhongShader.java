/*
 * Builds and selects the shader for materials whose shade type is PHONG, on top of the shared
 * logic in PhongShaderBase. Two static hooks register it: registerPhongFactory adds a Factory to
 * PhongShaderProvider's factory map, and registerPhongVariant adds the config provider used to
 * pick a DefaultShader.Config per resolution. When a program is compiled, createPrefix adds
 * #define lines for lighting, bones and every material attribute present to the base prefix.
 * initBase then sets up the extra ShaderUniforms once the base uniforms exist. canRender accepts a
 * renderable only if it is tagged PHONG and the base compatibility checks also pass.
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
import com.badlogic.gdx.utils.StringBuilder;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.graphics.CoeffAttribute;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.graphics.data.Material2;
import com.talrerel.render.shade.ShadeTypeAttribute;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProviders;
import com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms.ShaderUniforms;

/**
 * Phong material shader.
 */
public final class PhongShader extends PhongShaderBase {
    /**
     * Uniforms.
     */
    private ShaderUniforms uniforms;

    public PhongShader(final Renderable renderable, final DefaultShader.Config config) {
        super(renderable, config);
    }

    /**
     * Register this phong shader using {@link PhongShaderProvider}.
     */
    public static void registerPhongFactory() {
        // Puts a new Factory into the factory map under PHONG; PhongShaderProvider.getFactories
        // calls this after creating that map, and register would fail before then.
        PhongShaderProvider.register(Material2.MaterialType.PHONG, new Factory());
    }

    /**
     * Register {@link PhongConfigProvider} for phong materials in {@link ShaderProviders}.
     */
    public static void registerPhongVariant() {
        // The config provider has the same simple name as the material-package
        // PhongShaderProvider, so it is written fully qualified; it is stored under PHONG in
        // ShaderProviders.providers, which PhongShaderProvider.create creates just before calling
        // this.
        ShaderProviders.register(
            Material2.MaterialType.PHONG,
            new com.talrerel.osmose.visualization.gdxengine.render.shader.providers.PhongShaderProvider()
        );
    }

    @Override
    public final void initBase(final Renderable renderable, final DefaultShader.Config config, final ShaderProgram program) {
        // The base uniforms must be registered first, because ShaderUniforms is built from this
        // shader and registers its uniforms in addition to them.
        super.initBase(renderable, config, program);
        this.uniforms = new ShaderUniforms(this);
        this.uniforms.registerUniforms();
    }

    @SuppressWarnings("ReferenceEquality")
    @Override
    public final String createPrefix(final Renderable renderable, final DefaultShader.Config config) {
        // Merged material and environment attributes, so a fog colour from the environment also
        // counts for the fogFlag test below.
        final Attributes attributes = combineAttributes(renderable);
        final StringBuilder prefix = new StringBuilder("");
        // Vertex attribute usage bits of the mesh; without normal-related bits no lighting defines
        // are emitted, even when an environment is present.
        final long mask = renderable.meshPart.mesh.getVertexAttributes().getMask();
        // Light counts and bone limits are emitted only for an exact ShaderConfig, not for
        // its subclasses.
        if (config.getClass() == ShaderConfig.class) {
            final ShaderConfig shaderConfig = (ShaderConfig) config;
            // normals, or tangents and binormals
            if ((hasFlag(mask, VertexAttributes.Usage.Normal) || hasFlag(mask, VertexAttributes.Usage.BiNormal | VertexAttributes.Usage.Tangent))
                    && renderable.environment != null
                    && config.getClass() == ShaderConfig.class) {
                prefix.append("#define lightingFlag\n");
                prefix.append("#define ambientCubemapFlag\n");
                prefix.append("#define numDirectionalLights ").append(String.valueOf(shaderConfig.directionalLightCount)).append("\n");
                prefix.append("#define numPointLights ").append(String.valueOf(shaderConfig.pointLightCount)).append("\n");
                prefix.append("#define numSpotLights ").append(String.valueOf(shaderConfig.spotLightCount)).append("\n");
                if (attributes.has(ColorAttribute.Fog)) {
                    prefix.append("#define fogFlag\n");
                }
            }
            // Bones are defined only when the renderable has a bone array and the config allows at
            // least one; with maxBones 0 the skinning path stays off.
            if (renderable.bones != null && shaderConfig.maxBones > 0) {
                prefix.append("#define numBones ").append(String.valueOf(shaderConfig.maxBones)).append("\n");
            }
        }
        // Each attribute adds its own defines, so one material can set many flags at once, e.g.
        // blending plus diffuse colour gives blendedFlag and diffuseColorFlag.
        for (Attribute attribute : attributes) {
            if (attribute.type == BlendingAttribute.Type) {
                prefix.append("#define blendedFlag\n");
            }
            if (TextureAttribute.is(attribute.type)) {
                // Every texture-type attribute is cast to TextureMapAttribute for its alias, so a
                // plain TextureAttribute here would throw; an alias "diffuseTexture" with uvIndex
                // 1 yields diffuseTextureFlag and diffuseTextureTexCoord1.
                prefix.append("#define ").append(((TextureMapAttribute) attribute).alias).append("Flag\n");
                prefix.append("#define ").append(((TextureMapAttribute) attribute).alias).append("TexCoord")
                        .append(String.valueOf(((TextureAttribute) attribute).uvIndex)).append("\n");
            }
            if (attribute.type == AlphaMaskAttribute.ALPHA_MASK) {
                prefix.append("#define alphaMaskFlag\n");
                // The texcoord define carries the mask's own UV set index, e.g. index 2 gives
                // alphaMaskTexCoord2.
                prefix.append("#define alphaMaskTexCoord").append(String.valueOf(((AlphaMaskAttribute) attribute).index)).append("\n");
            }
            if (attribute.type == ColorAttribute.Diffuse) {
                prefix.append("#define diffuseColorFlag\n");
            }
            if (attribute.type == ColorAttribute.Specular) {
                prefix.append("#define specularColorFlag\n");
            }
            if (attribute.type == ColorAttribute.Reflection) {
                prefix.append("#define reflectionColorFlag\n");
            }
            if (attribute.type == ColorAttribute.Emissive) {
                prefix.append("#define emissiveColorFlag\n");
            }
            if (attribute.type == FloatAttribute.AlphaTest) {
                prefix.append("#define alphaTestFlag\n");
            }
            if (attribute.type == FloatAttribute.Shininess) {
                prefix.append("#define shininessFlag\n");
            }
            if (attribute.type == CoeffAttribute.DIFFUSE_COEFF) {
                prefix.append("#define diffuseCoeffFlag\n");
            }
            if (attribute.type == CoeffAttribute.SPECULAR_COEFF) {
                prefix.append("#define specularCoeffFlag\n");
            }
        }
        // The base prefix comes first and these defines follow, so the whole prefix depends on
        // both the material and the RenderSettings flags checked in PhongShaderBase.
        return super.createPrefix(renderable, config) + prefix.toString();
    }

    @Override
    public final boolean canRender(final Renderable instance) {
        // A material without a shade type attribute is rejected outright, and the cheap type test
        // runs before the costlier mask comparisons in super.canRender.
        final ShadeTypeAttribute typeAttr = (ShadeTypeAttribute) instance.material.get(ShadeTypeAttribute.SHADE_TYPE);
        return typeAttr != null
                && typeAttr.shadeType == Material2.MaterialType.PHONG
                && super.canRender(instance);
    }

    /**
     * Stateless factory stored in the PHONG slot of PhongShaderProvider's map; each call compiles
     * a new PhongShader for the given renderable and config.
     */
    public static final class Factory implements PhongShaderProvider.ShaderFactory {
        @Override
        public final PhongShaderBase create(final Renderable renderable, final DefaultShader.Config config) {
            return new PhongShader(renderable, config);
        }
    }
}
