/*
 * Builds a one-part libGDX Model holding a single flat rectangle in the XY plane, centred on the
 * origin. Each constructor makes a different kind of plane: a blank texture of a given pixel
 * format with an adjustable UV range, a fixed quad from raw vertex data, a two-colour vertical
 * gradient, or a plane textured from a Pixmap. Where a constructor creates a Texture, it hands it
 * to the model through manageDisposable, so the texture is released when dispose releases the
 * model.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.graphics.TextureMapAttribute;

public final class Plan {
  /**
   * Built by every constructor and owned by this object; dispose releases it.
   */
  final Model model;

  /**
   * Plan avec texture
   *
   * @param uRange largeur de la texture(0-1)
   * @param vRange hauteur de la texture(0-1)
   */
  public Plan(
      final Pixmap.Format format,
      final float width,
      final float height,
      final float uRange,
      final float vRange,
      final int attribute) {
    final ModelBuilder modelBuilder = new ModelBuilder();

    // The texture size is the plane size truncated to int, so one texel covers one world unit; for
    // example, a width of 512.7 gives a 512-pixel-wide texture.
    final Texture tex = new Texture((int) width, (int) height, format);
    // Clamping makes UVs outside 0..1 reuse the edge texels instead of tiling the texture.
    tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

    Vector3 c, d, b, a;
    // Corners run counter-clockwise from top-right: for width 4 and height 2, a=(2,1), b=(-2,1),
    // c=(-2,-1), d=(2,-1).
    a = new Vector3(width / 2f, height / 2f, 0f);
    b = new Vector3(-width / 2f, height / 2f, 0f);
    c = new Vector3(-width / 2f, -height / 2f, 0f);
    d = new Vector3(width / 2f, -height / 2f, 0f);

    modelBuilder.begin();
    final MeshPartBuilder partBuilder =
        modelBuilder.part(
            "plan",
            GL20.GL_TRIANGLES,
            Usage.Position | Usage.Normal | Usage.TextureCoordinates,
            new Material(new TextureMapAttribute(TextureAttribute.Diffuse, tex), new IntAttribute(
                BackgroundTextureAttribute.TYPE, attribute), new DepthTestAttribute(GL20.GL_NONE)));
    // Maps the rectangle to UVs from (0,0) to (uRange,vRange); for example, uRange 0.5 and vRange
    // 1 show only the left half of the texture across the whole plane.
    partBuilder.setUVRange(0, 0, uRange, vRange);
    // The corner order is bottom-left, bottom-right, top-right, top-left, with the normal facing
    // +Z.
    partBuilder.rect(c, d, a, b, new Vector3(0, 0, 1));

    model = modelBuilder.end();
    // Ties the texture's lifetime to the model, so model.dispose also frees it.
    model.manageDisposable(tex);
  }

  public Plan() {
    // Four vertices of five floats each (x, y, z, u, v), matching Position plus
    // TextureCoordinates. Vertex 0 is (-1,1,0) with uv (0,0), vertex 1 is (-1,-1,0) with uv (0,1),
    // vertex 2 is (1,-1,0) with uv (1,1), and vertex 3 is (1,1,0) with uv (1,0). Together they
    // span the square from -1 to 1.
    final float vertices[] = {
      -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, 1.0F, -1.0F, 0.0F, 1.0F, 1.0F,
      1.0F, 1.0F, 0.0F, 1.0F, 0.0F
    };
    // Two triangles, 0-1-2 and 0-2-3, cover the whole quad.
    final short vertIdx[] = {
      0, 1, 2, 0, 2, 3
    };

    final ModelBuilder modelBuilder = new ModelBuilder();
    modelBuilder.begin();
    final MeshPartBuilder partBuilder =
        modelBuilder.part(
            "plan",
            GL20.GL_TRIANGLES,
            Usage.Position | Usage.TextureCoordinates,
            new Material());
    partBuilder.addMesh(vertices, vertIdx);
    model = modelBuilder.end();
  }

  /**
   * Both top corners get topColor and both bottom corners get bottomColor, so the colour blends
   * vertically across the plane.
   */
  public Plan(final float width, final float height, final Color topColor, final Color bottomColor) {
    final ModelBuilder modelBuilder = new ModelBuilder();
    final MeshPartBuilder.VertexInfo tr = new MeshPartBuilder.VertexInfo();
    final MeshPartBuilder.VertexInfo tl = new MeshPartBuilder.VertexInfo();
    final MeshPartBuilder.VertexInfo bl = new MeshPartBuilder.VertexInfo();
    final MeshPartBuilder.VertexInfo br = new MeshPartBuilder.VertexInfo();
    tl.hasColor = true;
    tl.hasPosition = true;
    tl.position.set(-width / 2f, height / 2f, 0f);
    tl.color.set(topColor);
    tr.hasColor = true;
    tr.hasPosition = true;
    tr.position.set(width / 2f, height / 2f, 0f);
    tr.color.set(topColor);
    bl.hasColor = true;
    bl.hasPosition = true;
    bl.position.set(-width / 2f, -height / 2f, 0f);
    bl.color.set(bottomColor);
    br.hasColor = true;
    br.hasPosition = true;
    br.position.set(width / 2f, -height / 2f, 0f);
    br.color.set(bottomColor);

    modelBuilder.begin();
    final MeshPartBuilder partBuilder =
        modelBuilder.part("plan", GL20.GL_TRIANGLES, Usage.Position | Usage.ColorUnpacked,
            new Material(new DepthTestAttribute(GL20.GL_NONE)));
    // Corners are given as top-right, top-left, bottom-left, bottom-right.
    partBuilder.rect(tr, tl, bl, br);
    model = modelBuilder.end();
  }

  public Plan(
      final float width, final float height, final Pixmap background) {
    final ModelBuilder builder = new ModelBuilder();

    Texture tex = new Texture(background);
    Material m =
        new Material(new DepthTestAttribute(GL20.GL_NONE), new TextureMapAttribute(
            TextureAttribute.Diffuse, tex));

    // Used as the z coordinate of every corner, which keeps the plane at z=0.
    final float vertSize = 0.0f;
    model =
        builder.createRect(-width / 2f, -height / 2f, vertSize, width / 2f, -height / 2f, vertSize,
            width / 2f, height / 2f, vertSize, -width / 2f, height / 2f, vertSize, 0, 0, -1f, m,
            Usage.Position | Usage.ColorUnpacked | Usage.TextureCoordinates);
    model.manageDisposable(tex);
  }

  public final void dispose() {
    // A failure while disposing is logged and swallowed, so dispose never throws; a null model is
    // skipped.
    try {
      if (model != null) {
        model.dispose();
      }
    } catch (final Exception e) {
      Gdx.app.log("Plan", "Bug dispose." + e.getMessage());
    }
  }
}
