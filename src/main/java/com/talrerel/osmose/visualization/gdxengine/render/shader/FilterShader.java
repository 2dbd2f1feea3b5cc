/*
 * Draws a window-sized textured quad using the colour buffer of its own frame buffer, through a
 * shader program chosen by a bitset of effect flags. The constructor sizes the frame buffer,
 * sprite-batch projection and quad to the current window, and sets the GREY preset's saturation
 * and luminosity vectors. init() compiles or fetches the program for the current flags. begin()
 * binds the frame buffer texture to unit 0 and starts the program, render() sets uniforms and
 * draws the quad, and end() stops it. Programs are cached per flag bitset, and dispose() releases
 * them together with the buffers.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

import java.util.HashMap;

public final class FilterShader implements Shader
{
    /**
     * Has a depth attachment; its colour texture is the one begin() binds to unit 0.
     */
    public final FrameBuffer frameBuffer;
    /**
     * Used here only for its orthographic projection matrix, which maps window pixels to clip
     * space for the quad.
     */
    public final SpriteBatch spriteBatch;
    /**
     * Six non-indexed vertices of five floats each (xyz position, then uv), filled by
     * MaskRenderer.setQuadVertices.
     */
    public final Mesh mesh;
    public ShaderProgram program;
    /**
     * Changing these bits does not switch program; init() must run again to pick the program
     * matching the new bits.
     */
    public FilterFlags flags;
    private final Vector3 saturation;
    private final Vector3 luminosity;
    /**
     * Compiled programs keyed by flag bitset, so each combination of defines is compiled once;
     * e.g. bits 0x18 maps to the program built with the selection and texture-filtering defines.
     */
    private HashMap<Long, ShaderProgram> programs;

    public FilterShader()
    {
        frameBuffer = new FrameBuffer( Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(),
                Gdx.graphics.getHeight(), true );
        frameBuffer.getColorBufferTexture().setFilter( TextureFilter.Linear, TextureFilter.Linear );

        spriteBatch = new SpriteBatch();
        spriteBatch.getProjectionMatrix().setToOrtho2D( 0, 0, Gdx.graphics.getWidth(),
                Gdx.graphics.getHeight() );

        mesh = new Mesh( true, 6, 0, new VertexAttribute( VertexAttributes.Usage.Position, 3, "a_position" ),
                new VertexAttribute( VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0" ) );
        MaskRenderer.setQuadVertices( mesh, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() );

        saturation = new Vector3();
        luminosity = new Vector3();
        // Safe to call before flags and programs exist, since presets only touch the two vectors.
        applyPreset( FilterPreset.GREY );
        flags = new FilterFlags();
        programs = new HashMap<>();
    }

    /**
     * Any value other than GREY, BLACK or WARM, including NORMAL, gives the neutral 1,1,1 pair.
     * The vectors reach the shader only while the texture-filtering bit 0x10 is set.
     */
    public final void applyPreset( final int preset )
    {
        if( preset == FilterPreset.GREY ) // GREY
        {
            saturation.set( 0.75f, 0.75f, 0.75f );
            luminosity.set( 1, 1, 1 );
        }
        else if( preset == FilterPreset.BLACK ) // BLACK
        {
            saturation.set( 0, 0, 0 );
            luminosity.set( 1, 1, 1 );
        }
        else if( preset == FilterPreset.WARM ) // WARM
        {
            saturation.set( 0.75f, 0.65f, 0.25f );
            luminosity.set( 1.1f, 0.9f, 0.7f );
        }
        else // NORMAL
        {
            saturation.set( 1, 1, 1 );
            luminosity.set( 1, 1, 1 );
        }
    }

    @Override
    public final boolean canRender( final Renderable instance )
    {
        return true;
    }

    @Override
    public final void init()
    {
        // Must run before begin(), and again after flags change, because program is only replaced
        // here.
        program = compileProgram( flags );
    }

    @Override
    public final int compareTo( final Shader other )
    {
        return 0;
    }

    @Override
    public final void begin( final Camera camera, final RenderContext context )
    {
        // Unit 0 matches the u_texture value that render() sets.
        frameBuffer.getColorBufferTexture().bind( 0 );
        program.begin();
    }

    @Override
    public final void render( final Renderable renderable )
    {
        // texture filtering
        if( ( flags.bits & 0x10L ) != 0 )
        {
            // Set only under bit 0x10, the same bit that adds the textureFilteringFlag define in
            // compileProgram.
            program.setUniformf( "u_saturation", saturation );
            program.setUniformf( "u_luminosity", luminosity );
        }

        // selection effect
        if( ( flags.bits & 8L ) != 0 )
        {
            // Bit 8 pairs with selectionEffectFlag; the highlight colour is read from the engine
            // on every draw, so a change shows on the next frame.
            program.setUniformf( "u_selection_color", VisualizationEngine.getHighlightColor() );
        }

        program.setUniformMatrix( "u_projTrans", spriteBatch.getProjectionMatrix() );
        program.setUniformi( "u_texture", 0 );

        // The six vertices form two triangles covering the whole window.
        mesh.render( program, GL20.GL_TRIANGLES );
    }

    @Override
    public final void end()
    {
        program.end();
    }

    @Override
    public final void dispose()
    {
        if( frameBuffer != null )
        {
            frameBuffer.dispose();
        }
        if( spriteBatch != null )
        {
            spriteBatch.dispose();
        }
        if( mesh != null )
        {
            mesh.dispose();
        }
        // The active program is one of the cached ones, so it is released here with the rest.
        for( ShaderProgram shaderProgram : programs.values() )
        {
            if( shaderProgram != null )
            {
                shaderProgram.dispose();
            }
        }
    }

    /**
     * Builds a define header from five bits (1 anti-aliasing, 2 cartoon, 4 burn, 8 selection, 0x10
     * texture filtering) and prepends it to both sources. Other bits only change the cache key.
     * For bits 5 the header defines antiAliasingFlag and burnEffectFlag. A program that fails to
     * compile throws with its log and is not cached.
     */
    public final ShaderProgram compileProgram( final FilterFlags flags )
    {
        if( !programs.containsKey( flags.bits ) )
        {
            String aggregateFlag = "";

            if( ( flags.bits & 1L ) != 0 )
            {
                aggregateFlag += "#define antiAliasingFlag\n";
            }
            if( ( flags.bits & 4L ) != 0 )
            {
                aggregateFlag += "#define burnEffectFlag\n";
            }
            if( ( flags.bits & 2L ) != 0 )
            {
                aggregateFlag += "#define cartoonEffectFlag\n";
            }
            if( ( flags.bits & 8L ) != 0 )
            {
                aggregateFlag += "#define selectionEffectFlag\n";
            }
            if( ( flags.bits & 0x10L ) != 0 )
            {
                aggregateFlag += "#define textureFilteringFlag\n";
            }

            final String vertexShader = aggregateFlag + Gdx.files
                    .internal( "3d/shaders/filter.vertex.glsl" ).readString();
            final String fragmentShader = aggregateFlag + Gdx.files
                    .internal( "3d/shaders/filter.fragment.glsl" ).readString();
            final ShaderProgram shaderProgram = new ShaderProgram( vertexShader, fragmentShader );
            if( !shaderProgram.isCompiled() )
            {
                throw new GdxRuntimeException( shaderProgram.getLog() );
            }

            programs.put( flags.bits, shaderProgram );
            return shaderProgram;
        }
        else
        {
            return programs.get( flags.bits );
        }
    }

    public static final class FilterPreset
    {
        //@formatter:off
		public static final int BLACK = 1;
		public static final int WARM = 2;
		public static final int GREY = 3;
		public static final int NORMAL  = 4;
        //@formatter:on

        private static final int[] presetValues = new int[] { BLACK, WARM, GREY, NORMAL };

        /**
         * Returns a copy, so callers cannot alter the shared preset array.
         */
        public static int[] values()
        {
            return presetValues.clone();
        }

        protected FilterPreset()
        {
        }
    }

    public static final class FilterFlags
    {
        /**
         * Bitset describing current activated filters.
         */
        public long bits;

        public FilterFlags()
        {
            bits = 0;
        }

        /**
         * Sets or clears every bit present in flag; e.g. bits 0x1 with setFlag(0x18, true) gives
         * 0x19, and setFlag(0x8, false) then gives 0x11.
         */
        public final void setFlag( final long flag, final boolean activate )
        {
            if( activate )
            {
                bits |= flag;
            }
            else
            {
                bits &= ~flag;
            }
        }
    }
}
