/*
 * Supplies the 3D shaders for scene renderables, choosing by the renderPass in each renderable's
 * RenderSettings userData. SHADER_SCENE gets a fresh Phong shader from its factory, and
 * SHADER_GRADIENT reuses one shared radial gradient shader. Each getShader call pushes current
 * values into the returned shader: gradient params from the renderable, or thickness, colour terms
 * and light direction for Phong shaders. As a ShaderSettings listener, the provider adds itself to
 * the given list, and its setters store values that getShader applies later. The default
 * reflection loaded in the constructor is released in dispose().
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.BaseShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer.ShaderType;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.shader.gradient.RadialGradientProvider;
import com.talrerel.osmose.visualization.gdxengine.render.shader.gradient.RadialGradientShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.material.PhongShaderBase;
import com.talrerel.osmose.visualization.gdxengine.render.shader.material.PhongShaderProvider;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scene shader provider providing shader for different kind of models organized with {@link
 * RenderSettings}.
 */
public final class SceneShaderProvider extends BaseShaderProvider implements ShaderSettings
{
    /**
     * Map associating a {@link ShaderType} with its {@link ShaderFactory}.
     */
    private final Map<ShaderType, ShaderFactory> shaders;
    /**
     * Reference to gradient shader for direct access to its params.
     */
    private RadialGradientShader gradientShader;
    /**
     * Direction of external light source.
     */
    private Vector3 lightDirection = new Vector3( 0.f, 0.f, -1.f );

    /**
     * Rendering properties to control global effects.
     */
    private float thickness;
    /**
     * Not set by the constructor, so it starts at 0.
     */
    private float luminosity;
    private float saturation;
    private float gamma;

    /**
     * List of ShaderSettings listeners.
     */
    private final Array<ShaderSettings> listeners;

    /**
     * @param listeners list to get ShaderSettings listeners. <p>Default values: lightDirection=( 0,
     * 0, -1 ), thickness=0.01, saturation=0, gamma=1.06, luminosity=0.</p>
     */
    public SceneShaderProvider( final Array<ShaderSettings> listeners )
    {
        // The list is kept, and the provider appends itself, so settings broadcast through the
        // list reach it.
        this.listeners = listeners;

        thickness = 0.01f;
        saturation = 0.0f;
        gamma = 1.06f;

        listeners.add( this );

        // Any renderPass other than these two makes createShader throw.
        shaders = new EnumMap<>( SceneRenderer.ShaderType.class );
        // only the phong and gradient shader factories are registered here.
        shaders.put( ShaderType.SHADER_SCENE, new PhongShaderProvider() );
        shaders.put( ShaderType.SHADER_GRADIENT, new RadialGradientProvider() );

        // Paired with releaseDefaultReflection in dispose().
        PhongShaderBase.loadDefaultReflection();
    }

    @Override
    public final Shader getShader( final Renderable renderable )
    {
        // BaseShaderProvider returns a cached shader that can render this renderable or builds one
        // through createShader; userData must be a RenderSettings.
        Shader shader = super.getShader( renderable );

        if( ( ( RenderSettings ) renderable.userData ).renderPass == ShaderType.SHADER_GRADIENT )
        {
            ( ( RadialGradientShader ) shader ).params = ( RadialGradientShader.Params ) ( (
                    RenderSettings ) renderable.userData ).shader;
        }
        else
        {
            // Only SHADER_SCENE passes get past createShader otherwise, so this shader is the
            // Phong one it built.
            final PhongShaderBase phongShader = ( PhongShaderBase ) shader;
            phongShader.setThickness( thickness );
            phongShader.luminosityBias = saturation;
            phongShader.saturation = luminosity;
            phongShader.contrast = gamma;
            phongShader.setLightDirection( lightDirection );
        }
        return shader;
    }

    @Override
    protected final Shader createShader( final Renderable renderable )
    {
        final ShaderType type = ( ( RenderSettings ) renderable.userData ).renderPass;
        final ShaderFactory factory = shaders.get( type );
        final BaseShader shader;
        switch( type )
        {
        case SHADER_SCENE:
            shader = factory.create( renderable );
            break;
        case SHADER_GRADIENT:
            // Only one gradient shader is ever built; later gradient renderables share it, and
            // getShader swaps in their params each time.
            if( gradientShader == null )
            {
                gradientShader = ( RadialGradientShader ) factory.create( renderable );
            }
            shader = gradientShader;
            gradientShader.params = ( RadialGradientShader.Params ) ( ( RenderSettings ) renderable.userData )
                    .shader;
            break;
        default:
            throw new IllegalArgumentException(
                    "Unsuported shader type : " + ( ( RenderSettings ) renderable.userData ).renderPass );
        }
        return shader;
    }

    @Override
    public final void setThickness( final float thickness )
    {
        // The stored thickness reaches Phong shaders on their next getShader call. The loop skips
        // renderables lacking a model instance, userData or options.
        this.thickness = thickness;
        final SceneRenderer sceneRenderer = SceneRenderer.getInstance();
        for( final SceneRenderable renderable : sceneRenderer.renderables )
        {
            if( renderable.getModelInstance() == null || renderable.getModelInstance().userData == null
                    || ( ( RenderSettings ) renderable.getModelInstance().userData ).options == null )
            {
                continue;
            }
            ( ( RenderSettings ) renderable.getModelInstance().userData ).options.position
                    .set( sceneRenderer.scaleVector );
        }
    }

    @Override
    public final void setSaturation( final float saturation )
    {
        // Only stored here; it is applied to Phong shaders in getShader.
        this.saturation = saturation;
    }

    @Override
    public final void setGamma( final float gamma )
    {
        this.gamma = gamma;
        final SceneRenderer sceneRenderer = SceneRenderer.getInstance();
        for( final SceneRenderable renderable : sceneRenderer.renderables )
        {
            if( renderable.getModelInstance() == null || renderable.getModelInstance().userData == null
                    || ( ( RenderSettings ) renderable.getModelInstance().userData ).options == null )
            {
                continue;
            }

            ( ( RenderSettings ) renderable.getModelInstance().userData ).options.speed = sceneRenderer.gamma;
        }
    }

    @Override
    public final void setLuminosity( final float luminosity )
    {
        this.luminosity = luminosity;
        final SceneRenderer sceneRenderer = SceneRenderer.getInstance();
        for( final SceneRenderable renderable : sceneRenderer.renderables )
        {
            if( renderable.getModelInstance() == null || renderable.getModelInstance().userData == null
                    || ( ( RenderSettings ) renderable.getModelInstance().userData ).options == null )
            {
                continue;
            }

            ( ( RenderSettings ) renderable.getModelInstance().userData ).options.distance = sceneRenderer.luminosity;
        }
    }

    @Override
    public final void setLightDirection( final Vector3 lightDirection )
    {
        // Keeps the caller's vector itself, so later changes to that vector reach getShader.
        this.lightDirection = lightDirection;
    }

    @Override
    public final void dispose()
    {
        // The base class releases the shaders it cached; the reflection loaded in the constructor
        // is released afterwards.
        super.dispose();
        PhongShaderBase.releaseDefaultReflection();
    }
}
