/*
 * Holds shared static uniform descriptions and per-renderable setters for the diffuse, emissive,
 * normal, ambient and alpha-mask inputs of the material shaders. Each Uniform pairs a GLSL name
 * with the attribute type that libGDX's BaseShader requires before it gives the uniform a
 * location. Each Setter is a LocalSetter, so BaseShader calls it for every renderable with the
 * combined attributes. UniformLocations registers these pairs with a shader, after which the
 * shader runs the setters while rendering. The objects hold no state, so all shaders share the
 * same instances.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.graphics.CoeffAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.LocalSetter;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Uniform;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Setter;

public final class MaterialUniforms {

    /**
     * The third argument is the environment mask, and zero means only the material attribute type
     * is required. A map's texture uniform and its UV-transform uniform share one attribute type,
     * so they are enabled together.
     */
    public static final Uniform diffuseColorUniform = new Uniform("u_diffuseColor", ColorAttribute.Diffuse, (byte) 0);
    public static final Uniform diffuseCoeffUniform = new Uniform("u_diffuseCoeff", CoeffAttribute.DIFFUSE_COEFF, (byte) 0);
    public static final Uniform diffuseTextureUniform = new Uniform("u_diffuseTexture", TextureAttribute.Diffuse, (byte) 0);
    public static final Uniform diffuseUVTransformUniform = new Uniform("u_diffuseUVTransform", TextureAttribute.Diffuse, (byte) 0);
    public static final Uniform emissiveColorUniform = new Uniform("u_emissiveColor", ColorAttribute.Emissive, (byte) 0);
    public static final Uniform emissiveTextureUniform = new Uniform("u_emissiveTexture", TextureAttribute.Emissive, (byte) 0);
    public static final Uniform emissiveUVTransformUniform = new Uniform("u_emissiveUVTransform", TextureAttribute.Emissive, (byte) 0);
    public static final Uniform normalTextureUniform = new Uniform("u_normalTexture", TextureAttribute.Normal, (byte) 0);
    public static final Uniform normalUVTransformUniform = new Uniform("u_normalUVTransform", TextureAttribute.Normal, (byte) 0);
    public static final Uniform ambientTextureUniform = new Uniform("u_ambientTexture", TextureAttribute.Ambient, (byte) 0);
    public static final Uniform ambientUVTransformUniform = new Uniform("u_ambientUVTransform", TextureAttribute.Ambient, (byte) 0);
    public static final Uniform alphaMaskUniform = new Uniform("u_alphaMask", AlphaMaskAttribute.ALPHA_MASK, (byte) 0);
    public static final Uniform alphaMaskUVTransformUniform = new Uniform("u_alphaMaskUVTransform", AlphaMaskAttribute.ALPHA_MASK, (byte) 0);

    /**
     * Sends the diffuse color as a vec4. It expects the Diffuse color attribute to be present,
     * which the uniform's mask requires before the setter is bound.
     */
    public static final Setter diffuseColorSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((ColorAttribute) attributes.get(ColorAttribute.Diffuse)).color);
        }
    };

    /**
     * Reads the attribute stored under DIFFUSE_COEFF as a FloatAttribute and sends its single
     * float value.
     */
    public static final Setter diffuseCoeffSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((FloatAttribute) attributes.get(CoeffAttribute.DIFFUSE_COEFF)).value);
        }
    };

    /**
     * The context's texture binder binds the texture and returns its texture unit, and that unit
     * becomes the sampler value. With no diffuse texture, the uniform keeps whatever value it last
     * had.
     */
    public static final Setter diffuseTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute diffuse = (TextureAttribute) attributes.get(TextureAttribute.Diffuse);
            if (diffuse != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(diffuse.textureDescription));
            }
        }
    };

    /**
     * Packs the texture's region transform into one vec4 in the order offsetU, offsetV, scaleU,
     * scaleV; e.g. offset (0.5, 0) and scale (0.5, 1) send (0.5, 0, 0.5, 1).
     */
    public static final Setter diffuseUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute diffuse = (TextureAttribute) attributes.get(TextureAttribute.Diffuse);
            if (diffuse != null) {
                shader.set(shaderUniformLocation, diffuse.offsetU, diffuse.offsetV, diffuse.scaleU, diffuse.scaleV);
            }
        }
    };

    /**
     * Same pattern as the diffuse color: it expects Emissive to be present and sends its color as
     * a vec4.
     */
    public static final Setter emissiveColorSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((ColorAttribute) attributes.get(ColorAttribute.Emissive)).color);
        }
    };

    /**
     * Binds the emissive texture and sets the returned unit; it is skipped when the material has
     * no emissive texture.
     */
    public static final Setter emissiveTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute emissive = (TextureAttribute) attributes.get(TextureAttribute.Emissive);
            if (emissive != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(emissive.textureDescription));
            }
        }
    };

    /**
     * Same offset/scale vec4 layout as the diffuse UV setter, read from the emissive texture.
     */
    public static final Setter emissiveUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute emissive = (TextureAttribute) attributes.get(TextureAttribute.Emissive);
            if (emissive != null) {
                shader.set(shaderUniformLocation, emissive.offsetU, emissive.offsetV, emissive.scaleU, emissive.scaleV);
            }
        }
    };

    /**
     * Binds the normal map and sets its texture unit; it is skipped when no normal texture is
     * present.
     */
    public static final Setter normalTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute normal = (TextureAttribute) attributes.get(TextureAttribute.Normal);
            if (normal != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(normal.textureDescription));
            }
        }
    };

    /**
     * Sends the normal map's offset and scale as one vec4 in the same component order as the other
     * UV setters.
     */
    public static final Setter normalUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute normal = (TextureAttribute) attributes.get(TextureAttribute.Normal);
            if (normal != null) {
                shader.set(shaderUniformLocation, normal.offsetU, normal.offsetV, normal.scaleU, normal.scaleV);
            }
        }
    };

    /**
     * Binds the ambient texture and sets its unit; it is skipped when absent.
     */
    public static final Setter ambientTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute ambient = (TextureAttribute) attributes.get(TextureAttribute.Ambient);
            if (ambient != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(ambient.textureDescription));
            }
        }
    };

    /**
     * Sends the ambient texture's offset and scale as one vec4 in the shared component order.
     */
    public static final Setter ambientUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute ambient = (TextureAttribute) attributes.get(TextureAttribute.Ambient);
            if (ambient != null) {
                shader.set(shaderUniformLocation, ambient.offsetU, ambient.offsetV, ambient.scaleU, ambient.scaleV);
            }
        }
    };

    /**
     * Binds the alpha mask's descriptor field rather than a textureDescription; otherwise it takes
     * the same bind-and-set steps as the texture setters.
     */
    public static final Setter alphaMaskSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            AlphaMaskAttribute alphaMask = (AlphaMaskAttribute) attributes.get(AlphaMaskAttribute.ALPHA_MASK);
            if (alphaMask != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(alphaMask.descriptor));
            }
        }
    };

    /**
     * Uses the same offset/scale vec4 layout as the texture UV setters, taken from the alpha mask
     * attribute; it is skipped when no mask is present.
     */
    public static final Setter alphaMaskUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            AlphaMaskAttribute alphaMask = (AlphaMaskAttribute) attributes.get(AlphaMaskAttribute.ALPHA_MASK);
            if (alphaMask != null) {
                shader.set(shaderUniformLocation, alphaMask.offsetU, alphaMask.offsetV, alphaMask.scaleU, alphaMask.scaleV);
            }
        }
    };
}
