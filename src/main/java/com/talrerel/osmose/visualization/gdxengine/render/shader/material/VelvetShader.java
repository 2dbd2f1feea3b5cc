/*
 * Selects and configures the shader used for materials whose shade type is velvet. The two static
 * register methods hand a factory to PhongShaderProvider and a VelvetShaderProvider to
 * ShaderProviders, both keyed by MaterialType.VELVET, and the factory is what builds instances.
 * Each instance builds its GLSL define prefix in createPrefix from the mesh's vertex mask, the
 * environment and the combined attributes. It registers its uniforms through ShaderUniforms in
 * initBase. In canRender it accepts only renderables tagged VELVET that the base class also
 * accepts.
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
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProviders;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.VelvetShaderProvider;
import com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms.ShaderUniforms;

public final class VelvetShader extends PhongShaderBase {

    /**
     * Created in initBase, so it is null until that runs.
     */
    private ShaderUniforms uniforms;

    public VelvetShader(Renderable renderable, DefaultShader.Config config) {
        super(renderable, config);
    }

    public static void registerProvider() {
        PhongShaderProvider.register(MaterialType.VELVET, new VelvetShader.Provider());
    }

    public static void registerMaterialShader() {
        ShaderProviders.register(MaterialType.VELVET, new VelvetShaderProvider());
    }

    /**
     * Factory handed to PhongShaderProvider; each create call returns a new, separate VelvetShader
     * for the given renderable and config.
     */
    public static final class Provider implements PhongShaderProvider.ShaderFactory {

        @Override
        public final PhongShaderBase create(Renderable renderable, DefaultShader.Config config) {
            return new VelvetShader(renderable, config);
        }
    }

    @Override
    public final void initBase(Renderable renderable, DefaultShader.Config config, ShaderProgram program) {
        super.initBase(renderable, config, program);
        // Uniform registration runs after the base initBase, so the base setup is in place first; a
        // new ShaderUniforms is built on every call.
        uniforms = new ShaderUniforms(this);
        uniforms.registerUniforms();
    }

    @Override
    public final String createPrefix(Renderable renderable, DefaultShader.Config config) {
        final Attributes attributes = combineAttributes(renderable);
        final com.badlogic.gdx.utils.StringBuilder prefix = new com.badlogic.gdx.utils.StringBuilder("");
        // Bit mask of the mesh's vertex attribute usages, tested below for normal and
        // tangent-frame data to decide whether lighting defines are emitted.
        final long vertexMask = renderable.meshPart.mesh.getVertexAttributes().getMask();
        // Exact class match: a subclass of ShaderConfig gets no lighting or bone defines at all.
        if (config.getClass() == ShaderConfig.class) {
            ShaderConfig shaderConfig = (ShaderConfig) config;
            // Lighting defines need normal data or the binormal/tangent bits, plus a non-null
            // environment. With no environment, neither light counts nor fog are defined, even if
            // the attributes carry a fog color. The repeated class test is already guaranteed by
            // the enclosing if.
            if ((hasFlag(vertexMask, VertexAttributes.Usage.Normal) || hasFlag(vertexMask, VertexAttributes.Usage.BiNormal | VertexAttributes.Usage.Tangent)) && (renderable.environment != null) && config.getClass() == ShaderConfig.class) {
                prefix.append("#define lightingFlag\n");
                prefix.append("#define ambientCubemapFlag\n");
                // Light counts come from the config, so configs with different counts yield
                // different shader sources; e.g. counts 2, 0 and 1 give numDirectionalLights 2,
                // numPointLights 0 and numSpotLights 1.
                prefix.append("#define numDirectionalLights ").append(String.valueOf(shaderConfig.directionalLightCount)).append("\n");
                prefix.append("#define numPointLights ").append(String.valueOf(shaderConfig.pointLightCount)).append("\n");
                prefix.append("#define numSpotLights ").append(String.valueOf(shaderConfig.spotLightCount)).append("\n");
                if ((attributes.has(ColorAttribute.Fog))) prefix.append("#define fogFlag\n");
            }
            // Skinning is defined only when the renderable has bones and the config allows at
            // least one; maxBones 0 leaves numBones undefined.
            if (renderable.bones != null && shaderConfig.maxBones > 0) {
                prefix.append("#define numBones ").append(String.valueOf(shaderConfig.maxBones)).append("\n");
            }
        }

        // Each attribute is tested against every type independently, so a single pass emits all
        // material flags, in the attributes' iteration order.
        for (final Attribute attr : attributes) {
            if (attr.type == BlendingAttribute.Type) {
                prefix.append("#define blendedFlag\n");
            }
            if (TextureAttribute.is(attr.type)) {
                // The define names come from the attribute's alias: an alias a with uvIndex 1
                // yields aFlag and aTexCoord1.
                prefix.append("#define ").append(((TextureMapAttribute) attr).alias).append("Flag\n");
                prefix.append("#define ").append(((TextureMapAttribute) attr).alias).append("TexCoord").append(String.valueOf(((TextureAttribute) attr).uvIndex)).append("\n");
            }
            if (attr.type == AlphaMaskAttribute.ALPHA_MASK) {
                prefix.append("#define alphaMaskFlag\n");
                // The texture coordinate set comes from the mask's index, e.g. index 0 gives
                // alphaMaskTexCoord0.
                prefix.append("#define alphaMaskTexCoord").append(String.valueOf(((AlphaMaskAttribute) attr).index)).append("\n");
            }
            if (attr.type == ColorAttribute.Diffuse) {
                prefix.append("#define diffuseColorFlag\n");
            }
            if (attr.type == ColorAttribute.Specular) {
                prefix.append("#define specularColorFlag\n");
            }
            if (attr.type == ColorAttribute.Reflection) {
                prefix.append("#define reflectionColorFlag\n");
            }
            if (attr.type == ColorAttribute.Emissive) {
                prefix.append("#define emissiveColorFlag\n");
            }
            if (attr.type == FloatAttribute.AlphaTest) {
                prefix.append("#define alphaTestFlag\n");
            }
            if (attr.type == FloatAttribute.Shininess) {
                prefix.append("#define shininessFlag\n");
            }
            if (attr.type == CoeffAttribute.DIFFUSE_COEFF) {
                prefix.append("#define diffuseCoeffFlag\n");
            }
            if (attr.type == CoeffAttribute.SPECULAR_COEFF) {
                prefix.append("#define specularCoeffFlag\n");
            }
        }
        // The base prefix goes first and these defines are appended after it.
        final String basePrefix = super.createPrefix(renderable, config);
        return basePrefix + prefix.toString();
    }

    @Override
    public final boolean canRender(Renderable renderable) {
        // A material without a shade-type attribute yields null and is rejected. The base check
        // runs only when the type is VELVET, because && short-circuits.
        ShadeTypeAttribute typeAtt = (ShadeTypeAttribute) renderable.material.get(ShadeTypeAttribute.SHADE_TYPE);
        return typeAtt != null && typeAtt.shadeType == MaterialType.VELVET && super.canRender(renderable);
    }
}
