/*
 * Builds a textured box mesh and wraps it as a scene instance. The eight corners come either from
 * a size scaled around the origin plus an offset, or from an OrientedBox. refresh fills the
 * corners, derives one outward normal for each pair of opposite faces, and hands each of the six
 * faces to addQuad. addQuad writes four vertices with a tangent frame and texture coordinates,
 * then indexes them as one rectangle. The vertex layout declared in refresh must match the
 * fourteen floats addQuad writes per vertex.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.RenderException;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class Box3D extends ShaderAssetHolder {
  private Material material;
  /**
   * Full edge lengths along x, y and z; each computed corner lies at plus or minus half of these.
   */
  private Vector3 size = new Vector3();
  /**
   * Added to every corner computed from size; it is not applied when the corners come from the
   * oriented box.
   */
  private Vector3 offset = new Vector3();
  /**
   * When set, its corners replace the size and offset computation.
   */
  private OrientedBox corners;

  public Box3D(Vector3 size, Material material) {
    super();
    this.size = size;
    this.material = material;
  }

  public final void refresh() {
    if (material == null) throw new RenderException("Box3D material missing");

    final ModelBuilder modelBuilder = new ModelBuilder();
    final MeshBuilder meshBuilder = new MeshBuilder();
    modelBuilder.begin();
    // Vertex layout is position, normal, tangent, binormal and one texture coordinate set, which
    // is 3+3+3+3+2 = 14 floats per vertex in this order, and addQuad's vertex calls follow that
    // order.
    meshBuilder.begin(
        new VertexAttributes(
            VertexAttribute.Position(),
            VertexAttribute.Normal(),
            VertexAttribute.Tangent(),
            VertexAttribute.Binormal(),
            VertexAttribute.TexCoords(0)),
        GL20.GL_TRIANGLES);
    meshBuilder.part("box3D", GL20.GL_TRIANGLES);
    final float w = size.x;
    final float h = size.y;
    final float d = size.z;

    // Each corner name holds one digit per axis in x, y, z order, where 0 means the negative half
    // and 1 the positive half.
    final Vector3 c000 = new Vector3();
    final Vector3 c001 = new Vector3();
    final Vector3 c010 = new Vector3();
    final Vector3 c011 = new Vector3();
    final Vector3 c100 = new Vector3();
    final Vector3 c101 = new Vector3();
    final Vector3 c110 = new Vector3();
    final Vector3 c111 = new Vector3();

    if (corners == null) {
      Matrix4 transform = new Matrix4();
      transform.setToScaling(w, h, d);
      // Example: size (2, 4, 6) with a zero offset maps (-.5, .5, -.5) to c010 = (-1, 2, -3).
      c000.set(-.5f, -.5f, -.5f).mul(transform).add(this.offset);
      c010.set(-.5f, .5f, -.5f).mul(transform).add(this.offset);
      c100.set(+.5f, -.5f, -.5f).mul(transform).add(this.offset);
      c110.set(+.5f, +.5f, -.5f).mul(transform).add(this.offset);
      c001.set(-.5f, -.5f, +.5f).mul(transform).add(this.offset);
      c011.set(-.5f, +.5f, +.5f).mul(transform).add(this.offset);
      c101.set(+.5f, -.5f, +.5f).mul(transform).add(this.offset);
      c111.set(+.5f, +.5f, +.5f).mul(transform).add(this.offset);
    } else {
      this.corners.getCornerNegNegNeg(c000);
      this.corners.getCornerNegNegPos(c001);
      this.corners.getCornerNegPosPos(c011);
      this.corners.getCornerNegPosNeg(c010);
      this.corners.getCornerPosNegNeg(c100);
      this.corners.getCornerPosPosNeg(c110);
      this.corners.getCornerPosNegPos(c101);
      this.corners.getCornerPosPosPos(c111);
    }

    final Vector3 tmp = new Vector3();
    final Vector3 tmp2 = new Vector3();

    // Each normal is the centre of one face minus the centre of the opposite face, normalized. For
    // an axis-aligned box the c000–c110 midpoint is the centre of the z = -d/2 face, so n0 is (0,
    // 0, -1), and scl(-1) flips it in place for the opposite face.
    final Vector3 n0 = tmp.set(c000).lerp(c110, 0.5f).sub(tmp2.set(c001).lerp(c111, 0.5f)).nor();
    addQuad(meshBuilder, c000, c010, c110, c100, n0);
    // n0, n1 and n2 are all the same tmp vector, so flipping and reusing it is fine only because
    // addQuad has already copied the values into the vertices of the previous face.
    addQuad(meshBuilder, c011, c001, c101, c111, n0.scl(-1f));

    // n1 pairs the y = -h/2 face with the y = +h/2 face, giving (0, -1, 0) for an axis-aligned
    // box.
    final Vector3 n1 = tmp.set(c000).lerp(c101, 0.5f).sub(tmp2.set(c010).lerp(c111, 0.5f)).nor();
    addQuad(meshBuilder, c001, c000, c100, c101, n1);
    addQuad(meshBuilder, c010, c011, c111, c110, n1.scl(-1f));

    // n2 pairs the x = -w/2 face with the x = +w/2 face, giving (-1, 0, 0) for an axis-aligned
    // box.
    final Vector3 n2 = tmp.set(c000).lerp(c011, 0.5f).sub(tmp2.set(c100).lerp(c111, 0.5f)).nor();
    addQuad(meshBuilder, c001, c011, c010, c000, n2);
    addQuad(meshBuilder, c100, c110, c111, c101, n2.scl(-1f));

    // meshBuilder.end() closes the mesh part, and the part is attached to the model with the box
    // material before modelBuilder.end() produces the finished model.
    modelBuilder.part("box3d", meshBuilder.end(), GL20.GL_TRIANGLES, material);
    builtModel = new GdxBuiltModel(modelBuilder.end(), "internal_BOX3D");
    instance = new SceneModelInstance(builtModel);
  }

  /**
   * corner00 and corner11 are diagonal, while corner01 and corner10 are the neighbours of
   * corner00; the texture coordinates 0,0 / 0,1 / 1,1 / 1,0 follow that order.
   */
  private static void addQuad(
      MeshPartBuilder builder,
      Vector3 corner00,
      Vector3 corner01,
      Vector3 corner11,
      Vector3 corner10,
      Vector3 normal) {
    // x and y are the edge lengths from corner00 towards corner01 and towards corner10.
    final float x = corner01.cpy().sub(corner00).len();
    final float y = corner10.cpy().sub(corner00).len();
    final float ratio = y / x;
    // UV range follows the quad's aspect ratio so the texture is not stretched
    float height = 1;
    float width = 1;
    // Example: edges x = 2 and y = 4 give ratio 2, so the range is 2 wide and 1 high; edges x = 4
    // and y = 2 give ratio 0.5, so the range is 1 wide and 2 high.
    if (ratio > 1) {
      width = ratio;
      height = 1;
    } else {
      width = 1;
      height = 1 / ratio;
    }

    builder.setUVRange(0, 0, width, height);
    // The tangent runs along the corner00-to-corner10 edge and the binormal is normal × tangent;
    // both work on copies, so the caller's vectors stay untouched.
    final Vector3 tangent = corner10.cpy().sub(corner00).nor();
    final Vector3 binormal = normal.cpy().crs(tangent).nor();

    final short i1 =
        builder.vertex(
            corner00.x,
            corner00.y,
            corner00.z,
            normal.x,
            normal.y,
            normal.z,
            tangent.x,
            tangent.y,
            tangent.z,
            binormal.x,
            binormal.y,
            binormal.z,
            0,
            0);
    final short i2 =
        builder.vertex(
            corner01.x,
            corner01.y,
            corner01.z,
            normal.x,
            normal.y,
            normal.z,
            tangent.x,
            tangent.y,
            tangent.z,
            binormal.x,
            binormal.y,
            binormal.z,
            0,
            1);
    final short i3 =
        builder.vertex(
            corner11.x,
            corner11.y,
            corner11.z,
            normal.x,
            normal.y,
            normal.z,
            tangent.x,
            tangent.y,
            tangent.z,
            binormal.x,
            binormal.y,
            binormal.z,
            1,
            1);
    final short i4 =
        builder.vertex(
            corner10.x,
            corner10.y,
            corner10.z,
            normal.x,
            normal.y,
            normal.z,
            tangent.x,
            tangent.y,
            tangent.z,
            binormal.x,
            binormal.y,
            binormal.z,
            1,
            0);
    // Indexes the four vertices as one rectangle, starting from corner01; the start vertex and the
    // order decide the winding.
    builder.rect(i2, i3, i4, i1);
  }
}
