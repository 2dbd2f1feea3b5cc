/*
 * Supplies the specular, reflection, shininess and reflection-cubemap uniforms for the material
 * shaders, in the same form as the diffuse set: static Uniform descriptions keyed by attribute
 * type, and stateless LocalSetters that BaseShader calls for each renderable. A shader must
 * register each Uniform with its Setter before it initializes. libGDX then gives a location only
 * when the renderable it is built for carries that attribute type. The setter copies a color, a
 * float, a texture unit or a vec4 UV transform from the combined attributes into that location.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.talrerel.graphics.CoeffAttribute;
import com.talrerel.graphics.TextureMapAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.LocalSetter;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Uniform;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Setter;

public final class SpecularUniforms {

    /**
     * Each uniform is keyed by one attribute type with a zero environment mask, so only that
     * material attribute has to be present.
     */
    public static final Uniform specularColorUniform = new Uniform("u_specularColor", ColorAttribute.Specular, (byte) 0);
    public static final Uniform specularCoeffUniform = new Uniform("u_specularCoeff", CoeffAttribute.SPECULAR_COEFF, (byte) 0);
    public static final Uniform specularTextureUniform = new Uniform("u_specularTexture", TextureAttribute.Specular, (byte) 0);
    public static final Uniform specularUVTransformUniform = new Uniform("u_specularUVTransform", TextureAttribute.Specular, (byte) 0);
    public static final Uniform reflectionColorUniform = new Uniform("u_reflectionColor", ColorAttribute.Reflection, (byte) 0);
    public static final Uniform reflectionTextureUniform = new Uniform("u_reflectionTexture", TextureAttribute.Reflection, (byte) 0);
    public static final Uniform reflectionUVTransformUniform = new Uniform("u_reflectionUVTransform", TextureAttribute.Reflection, (byte) 0);
    /**
     * The plain shininess float and the shininess texture use different attribute types, so a
     * material can enable either one or both.
     */
    public static final Uniform shininessUniform = new Uniform("u_shininess", FloatAttribute.Shininess, (byte) 0);
    public static final Uniform shininessTextureUniform = new Uniform("u_shininessTexture", TextureMapAttribute.SHININESS_TEXTURE, (byte) 0);
    public static final Uniform shininessUVTransformUniform = new Uniform("u_shininessUVTransform", TextureMapAttribute.SHININESS_TEXTURE, (byte) 0);
    /**
     * EnvironmentMap is passed as the material mask, so the uniform is validated against that type
     * with no separate environment mask.
     */
    public static final Uniform reflectionCubeMapUniform = new Uniform("u_reflectionCubeMap", CubemapAttribute.EnvironmentMap, (byte) 0);

    /**
     * Expects the Specular color attribute to be present and sends its color as a vec4.
     */
    public static final Setter specularColorSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((ColorAttribute) attributes.get(ColorAttribute.Specular)).color);
        }
    };

    /**
     * Reads the SPECULAR_COEFF attribute as a FloatAttribute and sends its value as one float.
     */
    public static final Setter specularCoeffSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((FloatAttribute) attributes.get(CoeffAttribute.SPECULAR_COEFF)).value);
        }
    };

    /**
     * Binds the specular texture and sets the returned unit as the sampler value; with no specular
     * texture, the uniform keeps its last value.
     */
    public static final Setter specularTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute specular = (TextureAttribute) attributes.get(TextureAttribute.Specular);
            if (specular != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(specular.textureDescription));
            }
        }
    };

    /**
     * Sends offsetU, offsetV, scaleU and scaleV as one vec4; e.g. offset (0, 0.25) and scale (1,
     * 0.5) send (0, 0.25, 1, 0.5).
     */
    public static final Setter specularUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute specular = (TextureAttribute) attributes.get(TextureAttribute.Specular);
            if (specular != null) {
                shader.set(shaderUniformLocation, specular.offsetU, specular.offsetV, specular.scaleU, specular.scaleV);
            }
        }
    };

    /**
     * Expects the Reflection color attribute and sends its color as a vec4.
     */
    public static final Setter reflectionColorSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((ColorAttribute) attributes.get(ColorAttribute.Reflection)).color);
        }
    };

    /**
     * Binds the reflection texture and sets its unit; it is skipped when absent.
     */
    public static final Setter reflectionTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute reflection = (TextureAttribute) attributes.get(TextureAttribute.Reflection);
            if (reflection != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(reflection.textureDescription));
            }
        }
    };

    /**
     * Sends the reflection texture's offset and scale as one vec4 in the shared component order.
     */
    public static final Setter reflectionUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureAttribute reflection = (TextureAttribute) attributes.get(TextureAttribute.Reflection);
            if (reflection != null) {
                shader.set(shaderUniformLocation, reflection.offsetU, reflection.offsetV, reflection.scaleU, reflection.scaleV);
            }
        }
    };

    /**
     * Sends the Shininess value as one float; the attribute must be present when this runs.
     */
    public static final Setter shininessSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            shader.set(shaderUniformLocation, ((FloatAttribute) attributes.get(FloatAttribute.Shininess)).value);
        }
    };

    /**
     * Reads the shininess map as a TextureMapAttribute, which carries the textureDescription that
     * is bound here.
     */
    public static final Setter shininessTextureSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureMapAttribute shininess = (TextureMapAttribute) attributes.get(TextureMapAttribute.SHININESS_TEXTURE);
            if (shininess != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(shininess.textureDescription));
            }
        }
    };

    /**
     * Sends the shininess map's offset and scale as one vec4, laid out like the libGDX texture UV
     * setters.
     */
    public static final Setter shininessUVSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            TextureMapAttribute shininess = (TextureMapAttribute) attributes.get(TextureMapAttribute.SHININESS_TEXTURE);
            if (shininess != null) {
                shader.set(shaderUniformLocation, shininess.offsetU, shininess.offsetV, shininess.scaleU, shininess.scaleV);
            }
        }
    };

    /**
     * Binds the cubemap's texture description and sets the returned unit; it is skipped when no
     * environment map is present.
     */
    public static final Setter reflectionCubeMapSetter = new LocalSetter() {
        @Override
        public final void set(final BaseShader shader, final int shaderUniformLocation, final Renderable renderable, final Attributes attributes) {
            CubemapAttribute cubemap = (CubemapAttribute) attributes.get(CubemapAttribute.EnvironmentMap);
            if (cubemap != null) {
                shader.set(shaderUniformLocation, shader.context.textureBinder.bind(cubemap.textureDescription));
            }
        }
    };
}
