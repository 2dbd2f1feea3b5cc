/*
 * Draws a window-sized textured quad with the mask shader program while colour writes are turned
 * off, so only the depth buffer changes. create() compiles the program and builds the quad mesh
 * and orthographic projection for the current window size. resize() rebuilds the quad and
 * projection for a new size, and setTexture() picks the texture. The drawing happens in resume(),
 * while the other overlay callbacks do nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;

public final class MaskRenderer implements OverlayScreen
{
    public Mesh mesh;
    public ShaderProgram shaderProgram;
    public Texture texture;
    private Matrix4 projection;

    /**
     * Fills the mesh with two textured triangles covering a width x height quad.
     */
    public static void setQuadVertices( final Mesh mesh, final float width, final float height )
    {
        float x = 0;
        float y = 0;
        float x1 = x + width;
        float y1 = y + height;
        final float u1 = 0;
        final float v1 = 0;
        final float u2 = 1;
        final float v2 = 1;
        final float lastVal = 0;
        // Each vertex is xyz with z 0 followed by uv. The triangles are (x,y1),(x1,y1),(x,y) and
        // (x1,y1),(x1,y),(x,y), with v = 1 on the y1 edge; for 800 by 600 the corners are (0,0)
        // and (800,600). The mesh must hold six vertices of five floats.
        mesh.setVertices( new float[] { x, y1, lastVal, u1, v2, x1, y1, lastVal, u2, v2, x, y,
                lastVal, u1, v1, x1, y1, lastVal, u2, v2, x1, y, lastVal, u2, v1, x, y, lastVal, u1,
                v1, } );
    }

    @Override
    public final void update()
    {
    }

    @Override
    public final void render()
    {
    }

    public final void setTexture( final Texture texture )
    {
        // Passing null clears the texture and makes resume() draw nothing.
        this.texture = texture;
        if( this.texture != null )
        {
            this.texture.setFilter( TextureFilter.Linear, TextureFilter.Linear );
        }
    }

    @Override
    public final void pause()
    {
    }

    @Override
    public final void resume()
    {
        // Needs create() to have run, because shaderProgram, mesh and projection are built there.
        if( texture == null )
        {
            return;
        }
        // Depth testing stays enabled after this method returns; colour writes are masked only for
        // the single draw below.
        Gdx.gl.glEnable( GL20.GL_DEPTH_TEST );
        Gdx.gl20.glColorMask( false, false, false, false );
        texture.bind( 0 );
        shaderProgram.begin();
        shaderProgram.setUniformMatrix( "u_projTrans", projection );
        shaderProgram.setUniformi( "u_texture", 0 );
        mesh.render( shaderProgram, GL20.GL_TRIANGLE_FAN );
        shaderProgram.end();
        Gdx.gl20.glColorMask( true, true, true, true );
    }

    @Override
    public final void hide()
    {
    }

    @Override
    public final void create()
    {
        shaderProgram = new ShaderProgram( Gdx.files.internal( "3d/shaders/mask.vertex.glsl" )
                .readString(), Gdx.files.internal( "3d/shaders/mask.fragment.glsl" ).readString() );
        if( !shaderProgram.isCompiled() )
        {
            throw new GdxRuntimeException( shaderProgram.getLog() );
        }

        mesh = new Mesh( true, 6, 0, new VertexAttribute( VertexAttributes.Usage.Position, 3, "a_position" ),
                new VertexAttribute( VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0" ) );
        setQuadVertices( mesh, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() );

        projection = new Matrix4();
        projection.setToOrtho2D( 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() );
    }

    @Override
    public final void resize( final int width, final int height )
    {
        // The mesh must already exist, so create() has to precede resize(); the projection is made
        // here if it is missing.
        MaskRenderer.setQuadVertices( mesh, width, height );
        if( projection == null )
        {
            projection = new Matrix4();
        }
        projection.setToOrtho2D( 0, 0, width, height );
    }
}
