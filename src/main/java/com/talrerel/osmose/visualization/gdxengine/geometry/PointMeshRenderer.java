package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.nio.FloatBuffer;

/**
 * Draws up to 1000 points, each of three floats, as GL points in a single flat colour.
 */
public final class PointMeshRenderer {
  // The ShaderProgram class is Gdx's internal interface for loading, compiling,
  // and linking the shader. This program simply draws a flat color on a mesh.
  public final ShaderProgram shader;
  public Mesh mesh;
  /**
   * Default point size is 0.6% of the screen width rounded up, so a 1000-pixel-wide screen gives
   * 6-pixel points.
   */
  private static float pointSize = (float) Math.ceil(Gdx.graphics.getWidth() * 0.006f);
  private static Color color = Color.BLUE;

  private String vertexShaderSource =
      "precision mediump float; \n"
          + "uniform mat4 u_ModelViewProjection;"
          + "uniform vec4 u_Color; \n"
          + "uniform float u_PointSize; \n"
          + "attribute vec4 a_position; \n"
          + "varying vec4 v_Color; \n"
          + "void main() \n"
          + "{ \n"
          + " v_Color = u_Color; \n"
          + " gl_Position = u_ModelViewProjection * a_position; \n"
          + " gl_PointSize = u_PointSize; \n"
          + "} \n";

  private String fragmentShaderSource =
      "precision mediump float; \n"
          + "varying vec4 v_Color; \n"
          + "void main()                 \n"
          + "{                           \n"
          + "  gl_FragColor = v_Color;    \n"
          + "}";

  /**
   * Creates the mesh buffers and shader.
   */
  public PointMeshRenderer() {
    // Compile the shader, and make sure that it compiled and linked.
    this.shader = new ShaderProgram(this.vertexShaderSource, this.fragmentShaderSource);
    if (!this.shader.isCompiled()) {
      Gdx.app.error("Shader compilation failed ", this.shader.getLog());
    }

    // Create the mesh that will hold the points to render, with the maximum
    // number of vertices and indices.
    this.mesh =
        new Mesh(
            false,
            3000, // not static, max vertices, max indices
            3000, VertexAttribute.Position());

    FloatBuffer indicesBuffer = FloatBuffer.allocate(3000);

    // Fills the mesh with zeros so it holds vertex data before the first update.
    this.mesh.setVertices(indicesBuffer.array());
  }

  public static void setPointSize(final float pointSize) {
    PointMeshRenderer.pointSize = pointSize;
  }

  public static void setColor(final Color color) {
    PointMeshRenderer.color = color;
  }

  public final synchronized void render(final Camera cam) {
    // Now that the mesh is created, just render it to the screen. First, make
    // sure the shader is loaded, and call shader.begin. only if there is mesh
    if (this.mesh != null) {
      this.shader.begin();

      // Set the color and the point size in the shader.
      this.shader.setUniformMatrix("u_ModelViewProjection", cam.combined);
      // The fourth component is sent as alpha 0 whatever alpha the colour has.
      this.shader.setUniform4fv("u_Color", new float[] {
        color.r, color.g, color.b, 0
      }, 0, 4);
      this.shader.setUniformf("u_PointSize", PointMeshRenderer.pointSize);
      this.mesh.render(this.shader, GL20.GL_POINTS);

      this.shader.end();
    }
  }

  /**
   * Each point takes three floats from vertexBuffer, or four when vertSize is 4. Input past 1000
   * points overflows the fixed buffer.
   */
  public final synchronized void updateVertices(final FloatBuffer vertexBuffer, final int vertSize, final Matrix4 relativeTransform) {

    if (this.mesh == null) {
      return;
    }

    final FloatBuffer indicesBuffer = FloatBuffer.allocate(3000);

    indicesBuffer.rewind();
    vertexBuffer.rewind();
    int index = 0;

    // a vector is a triplet of coordinates
    while (vertexBuffer.hasRemaining()) {
      final Vector3 coordinates = new Vector3();

      coordinates.x = vertexBuffer.get();
      coordinates.y = vertexBuffer.get();
      coordinates.z = vertexBuffer.get();

      // Positions are first moved by relativeTransform, then scaled by 1000 below.
      coordinates.mul(relativeTransform);

      indicesBuffer.put(coordinates.x * 1000f);
      indicesBuffer.put(coordinates.y * 1000f);
      indicesBuffer.put(coordinates.z * 1000f);

      // with four floats per vertex, the fourth one is skipped
      if (vertSize == 4) {
        vertexBuffer.get();
      }

      ++index;
    }

    this.mesh.updateVertices(0, indicesBuffer.array());

    // Indices are simply 0 to n-1 so every point is drawn once. A short index limits the count to
    // 32767.
    final short[] indices = new short[index];
    for (short i = 0; i < indices.length; ++i) {
      indices[i] = i;
    }
    this.mesh.setIndices(indices);
  }
}
