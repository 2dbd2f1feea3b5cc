/*
 * Holds the material-shader logic shared by Phong-style shaders: per-shader flags, a shared
 * default reflection texture, colour-grading uniforms and per-draw GL state. The constructor and
 * init read the flags from the renderable's RenderSettings. initBase records an attribute mask and
 * a texture-UV mask, and canRender later compares a renderable against these masks and flags, so
 * one compiled shader is reused only for matching renderables. createPrefix turns the same flags
 * into #define lines. render sets luminosity, contrast and saturation, applies blending, culling
 * and depth attributes to the RenderContext, then delegates drawing. The static defaultReflection,
 * managed by loadDefaultReflection and releaseDefaultReflection, is shared by every instance and
 * stands in for materials that have no reflection texture.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.material;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StringBuilder;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.model.loader.material.ShadeVersionAttribute;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.body.ViewSettings;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.BaseShader2;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Uniform;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProvider;

public class PhongShaderBase extends BaseShader2 implements ShaderSettings {
    private static final Vector3 zeroVector;
    private static final Vector3 luminosityDesktop;
    private static final Vector3 luminosityWebGL;
    /**
     * Cull-face and depth-test bits are ORed into both sides of the canRender comparison, so
     * materials that differ only in those attributes share one shader; render applies them per
     * draw instead.
     */
    private static final long defaultMask;
    /**
     * Shared across all instances; while non-null, init, createPrefix and render treat it as the
     * reflection texture of any material lacking its own.
     */
    private static TextureMapAttribute defaultReflection;
    protected long attributesMask;
    /**
     * Types of the flipped TextureMapAttributes that use a UV set above 0; see getTextureUvMask.
     */
    protected long texCoordMask;
    public int opacityUniform;
    public int alphaTestUniform;
    public float contrast;
    public float saturation;
    public float luminosityBias;
    private final Vector3 ambientColor;
    private final ShaderProvider.Resolution variant;
    private Vector3 lightDirection;
    private boolean rotateUV;
    private boolean hasOpacity;
    private boolean isHbmModel;

    public PhongShaderBase(final Renderable renderable, final DefaultShader.Config config) {
        super(renderable, config);
        this.ambientColor = new Vector3();
        this.contrast = 1.0f;
        this.saturation = 1.0f;
        this.lightDirection = new Vector3(0.0f, -1.0f, -0.5f);
        // libGDX 1.12's BaseShaderProvider asks canRender before init, so the flags init reads
        // from the settings are read here already.
        final RenderSettings settings = (RenderSettings) renderable.userData;
        this.rotateUV = settings.options != null && settings.options.flag;
        this.hasOpacity = settings.options != null && settings.options.enabled;
        this.isHbmModel = settings.debug;
        // Global libGDX switch: with pedantic off, setting a uniform the compiled program lacks is
        // ignored instead of throwing, which covers the by-name uniforms in setLuminosityUniforms.
        ShaderProgram.pedantic = false;
        // userData must be a RenderSettings; the quality read here is compared in canRender, so
        // each resolution gets its own shader instance.
        this.variant = ((RenderSettings) renderable.userData).shaderQuality;
    }

    /**
     * Loads the texture only on the first call; later calls keep the same instance until
     * releaseDefaultReflection clears it.
     */
    public static void loadDefaultReflection() {
        if (PhongShaderBase.defaultReflection == null) {
            PhongShaderBase.defaultReflection = new TextureMapAttribute(
                    TextureAttribute.Reflection,
                    new Texture(Gdx.files.internal("3d/textures/defaultReflection.jpg"))
            );
        }
    }

    public static void releaseDefaultReflection() {
        // Only drops the shared reference; later shaders then emit no reflectionEnvMapFlag and no
        // longer insert a reflection texture.
        PhongShaderBase.defaultReflection = null;
    }

    @Override
    public void init(final ShaderProgram program, final Renderable renderable) {
        final RenderSettings settings = (RenderSettings) renderable.userData;
        // Refreshes the flags set in the constructor; when options are null the earlier values are
        // kept rather than reset to false.
        if (settings != null) {
            this.isHbmModel = settings.debug;
            if (settings.options != null) {
                this.hasOpacity = settings.options.enabled;
                this.rotateUV = settings.options.flag;
            }
        }
        // The shared reflection is attached before super.init so the reflection texture uniform is
        // set up, and after super.init it is detached again.
        if (PhongShaderBase.defaultReflection != null && !renderable.material.has(TextureAttribute.Reflection)) {
            renderable.material.set(PhongShaderBase.defaultReflection);
        }
        super.init(program, renderable);
        // Identity check: only the shared instance is removed, so a material that already had its
        // own reflection keeps it.
        if (PhongShaderBase.defaultReflection != null && renderable.material.get(TextureAttribute.Reflection) == PhongShaderBase.defaultReflection) {
            renderable.material.remove(TextureAttribute.Reflection);
        }
    }

    @Override
    public void initBase(final Renderable renderable, final DefaultShader.Config config, final ShaderProgram shaderProgram) {
        // Attributes are combined before super.initBase, and their mask, not the shader's later
        // state, becomes attributesMask.
        final Attributes attributes = combineAttributes(renderable);
        super.initBase(renderable, config, shaderProgram);
        this.attributesMask = (attributes.getMask() | PhongShaderBase.defaultMask);
        this.texCoordMask = getTextureUvMask(renderable);
        this.alphaTestUniform = register(new Uniform("u_alphaTest", (byte) 0));
        // u_alphaTest has no attribute requirement, while u_opacity has BlendingAttribute.Type as
        // its material mask, so it is only usable when the combined attributes include blending.
        this.opacityUniform = register(new Uniform("u_opacity", BlendingAttribute.Type, (byte) 0));
    }

    @Override
    public void begin(final Camera camera, final RenderContext context) {
        super.begin(camera, context);
    }

    @Override
    public void end() {
        super.end();
    }

    @Override
    public void render(final Renderable renderable, final Attributes combinedAttributes) {
        // A renderable without RenderSettings is skipped silently, so nothing is drawn for it.
        if (renderable == null || renderable.userData == null) {
            return;
        }
        if (((RenderSettings) renderable.userData).options != null) {
            // With view options, position, speed and distance feed brightness, contrast and
            // saturation; without them the values set through the ShaderSettings setters are used.
            this.setLuminosityUniforms(
                    ((RenderSettings) renderable.userData).options.position,
                    ((RenderSettings) renderable.userData).options.speed,
                    ((RenderSettings) renderable.userData).options.distance,
                    (IntAttribute) combinedAttributes.get(ShadeVersionAttribute.TYPE)
            );
        } else {
            this.setLuminosityUniforms(this.ambientColor, this.contrast, this.saturation, (IntAttribute) combinedAttributes.get(ShadeVersionAttribute.TYPE));
        }
        // Line width changes only for positive values, so 0 leaves the width of the previous draw.
        if (((RenderSettings) renderable.userData).detailDistance > 0.0f) {
            Gdx.gl.glLineWidth(((RenderSettings) renderable.userData).detailDistance);
        }

        // Blending is switched off up front because RenderContext state persists between draws; a
        // blending attribute in the loop switches it back on.
        if (!combinedAttributes.has(BlendingAttribute.Type)) {
            this.context.setBlending(false, 770, 771);
        }

        // These start from config defaults, are overridden by matching attributes, and are pushed
        // to the context once after the loop, so a material without culling or depth attributes
        // gets the defaults.
        int cullFaceCap = this.config.defaultCullFace;
        int depthFuncCap = this.config.defaultDepthFunc;
        float depthRangeNearCap = 0.0f;
        float depthRangeFarCap = 1.0f;
        boolean depthMaskCap = true;
        for (final Attribute attr : combinedAttributes) {
            final long t = attr.type;
            if (BlendingAttribute.is(t)) {
                this.context.setBlending(
                        true, ((BlendingAttribute) attr).sourceFunction,
                        ((BlendingAttribute) attr).destFunction
                );
                this.set(this.opacityUniform, ((BlendingAttribute) attr).opacity);
            } else if ((t & IntAttribute.CullFace) == IntAttribute.CullFace) {
                cullFaceCap = ((IntAttribute) attr).value;
            } else if ((t & FloatAttribute.AlphaTest) == FloatAttribute.AlphaTest) {
                this.set(this.alphaTestUniform, ((FloatAttribute) attr).value);
            } else if ((t & DepthTestAttribute.Type) == DepthTestAttribute.Type) {
                depthFuncCap = ((DepthTestAttribute) attr).depthFunc;
                depthRangeNearCap = ((DepthTestAttribute) attr).depthRangeNear;
                depthRangeFarCap = ((DepthTestAttribute) attr).depthRangeFar;
                depthMaskCap = ((DepthTestAttribute) attr).depthMask;
            } else if (!this.config.ignoreUnimplemented) {
                throw new GdxRuntimeException("Unknown material attribute: " + attr.toString());
            }
        }
        this.context.setCullFace(cullFaceCap);
        this.context.setDepthTest(depthFuncCap, depthRangeNearCap, depthRangeFarCap);
        this.context.setDepthMask(depthMaskCap);

        // This changes the caller's combinedAttributes, so the shared reflection is bound by
        // super.render and remains in that collection afterwards.
        if (PhongShaderBase.defaultReflection != null && !combinedAttributes.has(TextureAttribute.Reflection)) {
            combinedAttributes.set(PhongShaderBase.defaultReflection);
        }
        super.render(renderable, combinedAttributes);
    }

    private void setLuminosityUniforms(final Vector3 brightness, final float contrast,
                                       final float saturation, final IntAttribute ver) {
        // A missing version attribute or one below VERSION_3 takes the argument path; newer models
        // use fixed per-platform values and ignore the arguments.
        if (ver != null && ver.value >= MaterialModel.ModelVersion.VERSION_3.getVersion()) {
            // cpy keeps the static vector unchanged; on desktop with luminosityBias 0.1 this sends
            // (0.35, 0.35, 0.35), while WebGL would send (0.42, 0.42, 0.42).
            this.program.setUniformf(
                    "u_luminosity",
                    ((Gdx.app.getType() != Application.ApplicationType.WebGL) ? PhongShaderBase.luminosityDesktop : PhongShaderBase.luminosityWebGL)
                            .cpy().add(this.luminosityBias)
            );
            this.program.setUniformf("u_contrast", (Gdx.app.getType() != Application.ApplicationType.WebGL) ? 1.35f : 1.5f);
            this.program.setUniformf("u_saturation", (Gdx.app.getType() != Application.ApplicationType.WebGL) ? 1.35f : 1.25f);
        } else {
            this.program.setUniformf("u_luminosity", brightness.cpy().add(this.luminosityBias));
            this.program.setUniformf("u_contrast", contrast);
            this.program.setUniformf("u_saturation", saturation);
        }
    }

    /**
     * Only the exact TextureMapAttribute class counts, and only if flipped and on a UV set above
     * 0; a flipped map on set 0 or an unflipped one on set 2 adds nothing, and a null material
     * gives 0.
     */
    private static long getTextureUvMask(final Renderable renderable) {
        long mask = 0L;
        if (renderable.material != null) {
            for (final Attribute attr : renderable.material) {
                if (attr.getClass() == TextureMapAttribute.class
                        && ((TextureMapAttribute) attr).flipY
                        && ((TextureMapAttribute) attr).uvIndex > 0) {
                    mask |= attr.type;
                }
            }
        }
        return mask;
    }

    @Override
    public String createPrefix(final Renderable renderable, final DefaultShader.Config config) {
        final StringBuilder prefix = new StringBuilder("");
        final RenderSettings settings = (RenderSettings) renderable.userData;
        // Matches the condition in init, so the env-map define appears exactly when init would
        // attach the shared reflection.
        if (PhongShaderBase.defaultReflection != null && !renderable.material.has(TextureAttribute.Reflection)) {
            prefix.append("#define reflectionEnvMapFlag\n");
        }
        if (settings != null) {
            if (settings.options != null) {
                final ViewSettings stg = settings.options;
                if (stg.flag) {
                    prefix.append("#define rotateUVFlag\n");
                }
                if (stg.enabled) {
                    prefix.append("#define opacityFlag\n");
                }
            }
            if (settings.debug) {
                // This define ends with a newline, so the next define in the header starts on its
                // own line.
                prefix.append("#define HBMModelFlag\n");
            }
        }
        // The own defines come before the superclass prefix, so subclasses like PhongShader append
        // theirs after both.
        prefix.append(super.createPrefix(renderable, config));
        return prefix.toString();
    }

    @SuppressWarnings("ReferenceEquality")
    @Override
    public boolean canRender(final Renderable instance) {
        final RenderSettings settings = (RenderSettings) instance.userData;
        long mask = 0L;
        if (instance.environment != null) {
            mask |= instance.environment.getMask();
        }
        if (instance.material != null) {
            for (final Attribute attr : instance.material) {
                // Unflipped TextureMapAttributes are left out of the mask, while every other
                // attribute, including flipped maps, counts.
                if (attr.getClass() != TextureMapAttribute.class || ((TextureMapAttribute) attr).flipY) {
                    mask |= attr.type;
                }
            }
        }
        // settings is dereferenced without a null check; missing view options count as both
        // flags off, as in the constructor.
        return super.canRender(instance)
                && this.attributesMask == (mask | PhongShaderBase.defaultMask)
                && this.texCoordMask == getTextureUvMask(instance)
                && settings.shaderQuality == this.variant
                && settings.renderPass == SceneRenderer.ShaderType.SHADER_SCENE
                && settings.debug == this.isHbmModel
                && (settings.options != null && settings.options.flag) == this.rotateUV
                && (settings.options != null && settings.options.enabled) == this.hasOpacity;
    }

    @Override
    public final void setThickness(final float value) {
        // Stored as a uniform grey brightness, e.g. 0.4 gives (0.4, 0.4, 0.4), used as
        // u_luminosity when view options are absent.
        this.ambientColor.set(value, value, value);
    }

    @Override
    public final void setSaturation(final float value) {
        // Stored as luminosityBias, which setLuminosityUniforms adds to every component of
        // u_luminosity on both paths.
        this.luminosityBias = value;
    }

    @Override
    public final void setGamma(final float value) {
        // Stored as contrast, sent as u_contrast only on the argument path without view options.
        this.contrast = value;
    }

    @Override
    public final void setLuminosity(final float value) {
        // Stored as saturation, sent as u_saturation only on the argument path without view
        // options.
        this.saturation = value;
    }

    @Override
    public final void setLightDirection(final Vector3 vector) {
        // Copied and normalised, so a later change to the caller's vector does not affect this
        // shader; a zero vector stays zero.
        this.lightDirection = vector.cpy().nor();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    static {
        luminosityDesktop = new Vector3(0.25f, 0.25f, 0.25f);
        luminosityWebGL = new Vector3(0.32f, 0.32f, 0.32f);
        zeroVector = new Vector3();
        // Bits for the attributes that render applies directly to the RenderContext instead of
        // through program defines.
        defaultMask = (IntAttribute.CullFace | DepthTestAttribute.Type);
    }
}
