/*
 * Computes a convex hull by the incremental method. Call allocateBuffers(n), then loadPoints, then
 * computeHull, then the getters; triangulate does nothing. points, faces and planes are shared by
 * these calls, with planes.get(f) always the outward plane of faces.get(f). The getters renumber
 * only the points that are hull corners, through vertexIndices, so interior points get no output
 * index.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.hull;

import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Builds the 3D convex hull of a point set, incrementally from a first tetrahedron. Faces are
 * triangles wound counter-clockwise seen from outside. Coplanar or colinear input throws
 * IllegalArgumentException.
 */
public class HullBuilder {
  private Vector3[] points = new Vector3[0];
  private int pointCount;
  private final ArrayList<int[]> faces = new ArrayList<>();
  private final ArrayList<float[]> planes = new ArrayList<>();
  private int[] vertexIndices = new int[0];

  protected void allocateBuffers(final int count) {
    // Grows the array only; a smaller count reuses the larger array.
    if (points.length < count) points = new Vector3[count];
    pointCount = 0;
  }

  protected void loadPoints(final Vector3[] input, final int count) {
    // Copies each point, so later changes to the caller's vectors do not reach the hull; count
    // must not exceed the size given to allocateBuffers.
    for (int i = 0; i < count; i++) points[i] = input[i].cpy();
    pointCount = count;
  }

  protected void computeHull() {
    faces.clear();
    planes.clear();
    final Vector3[] p = points;
    float extent = 0;
    for (int i = 0; i < pointCount; i++)
      extent = Math.max(extent, Math.abs(p[i].x) + Math.abs(p[i].y) + Math.abs(p[i].z));
    // The tolerance scales with the largest |x|+|y|+|z|: an extent of 200 gives 0.002, and any
    // extent below 1 gives 1e-5.
    final float eps = Math.max(extent, 1f) * 1e-5f;
    // First tetrahedron: two far points, the farthest from their line, the farthest from that plane.
    int a = 0;
    for (int i = 1; i < pointCount; i++) if (p[i].x < p[a].x) a = i;
    int b = a;
    for (int i = 0; i < pointCount; i++) if (p[i].dst2(p[a]) > p[b].dst2(p[a])) b = i;
    final Vector3 ab = p[b].cpy().sub(p[a]);
    int c = -1;
    float best = eps;
    for (int i = 0; i < pointCount; i++) {
      // The distance from p[i] to line ab is |ab x ap| / |ab|; the max keeps the divisor nonzero
      // when all points coincide.
      final float d = ab.cpy().crs(p[i].cpy().sub(p[a])).len() / Math.max(ab.len(), eps);
      if (d > best) { best = d; c = i; }
    }
    if (c < 0) throw new IllegalArgumentException("Input points appear to be colinear");
    final Vector3 n = ab.cpy().crs(p[c].cpy().sub(p[a])).nor();
    int d = -1;
    best = eps;
    for (int i = 0; i < pointCount; i++) {
      final float dist = Math.abs(n.dot(p[i].cpy().sub(p[a])));
      if (dist > best) { best = dist; d = i; }
    }
    if (d < 0) throw new IllegalArgumentException("Input points appear to be coplanar");
    // If d lies on the side n points to, swapping b and c flips face abc so its normal points away
    // from d, and all four faces come out wound outward.
    if (n.dot(p[d].cpy().sub(p[a])) > 0) { final int t = b; b = c; c = t; }
    addFace(a, b, c);
    addFace(a, d, b);
    addFace(b, d, c);
    addFace(c, d, a);
    for (int i = 0; i < pointCount; i++) {
      if (i == a || i == b || i == c || i == d) continue;
      final ArrayList<int[]> visible = new ArrayList<>();
      // Walking backward lets faces.remove(f) and planes.remove(f) run without skipping the next
      // face.
      for (int f = faces.size() - 1; f >= 0; f--) {
        final float[] pl = planes.get(f);
        if (pl[0] * p[i].x + pl[1] * p[i].y + pl[2] * p[i].z - pl[3] > eps) {
          visible.add(faces.remove(f));
          planes.remove(f);
        }
      }
      // A point that sees no face, including a duplicate of an existing corner, lies inside the
      // current hull and is dropped.
      if (visible.isEmpty()) continue;
      final HashSet<Long> edges = new HashSet<>();
      for (final int[] f : visible)
        for (int e = 0; e < 3; e++) edges.add(key(f[e], f[(e + 1) % 3]));
      for (final int[] f : visible)
        for (int e = 0; e < 3; e++) {
          final int u = f[e], v = f[(e + 1) % 3];
          // An edge whose reverse belongs to no other visible face lies on the horizon; the new
          // face u, v, i keeps the removed face's winding, so it also faces outward.
          if (!edges.contains(key(v, u))) addFace(u, v, i);
        }
    }
  }

  public void triangulate() {
    // Faces are built as triangles already.
  }

  public int getVertexCount() {
    final boolean[] used = new boolean[pointCount];
    for (final int[] f : faces) for (final int v : f) used[v] = true;
    vertexIndices = new int[pointCount];
    int count = 0;
    // For 5 points with point 2 interior, vertexIndices becomes 0, 1, -1, 2, 3 and the count is 4.
    for (int i = 0; i < pointCount; i++) vertexIndices[i] = used[i] ? count++ : -1;
    return count;
  }

  public void getVertexCoordinates(final float[] coordinates) {
    // Rebuilds vertexIndices first; coordinates needs room for 3 floats per counted vertex.
    getVertexCount();
    for (int i = 0; i < pointCount; i++) {
      final int k = vertexIndices[i];
      if (k < 0) continue;
      coordinates[k * 3] = points[i].x;
      coordinates[k * 3 + 1] = points[i].y;
      coordinates[k * 3 + 2] = points[i].z;
    }
  }

  public int[][] getFaceIndices() {
    getVertexCount();
    final int[][] result = new int[faces.size()][];
    for (int f = 0; f < faces.size(); f++) {
      final int[] face = faces.get(f);
      result[f] = new int[] {vertexIndices[face[0]], vertexIndices[face[1]], vertexIndices[face[2]]};
    }
    return result;
  }

  private void addFace(final int a, final int b, final int c) {
    final Vector3 normal = points[b].cpy().sub(points[a]).crs(points[c].cpy().sub(points[a])).nor();
    faces.add(new int[] {a, b, c});
    // Stores the unit normal and the offset n . a; a point p counts as outside when n . p - offset
    // > eps.
    planes.add(new float[] {normal.x, normal.y, normal.z, normal.dot(points[a])});
  }

  private static long key(final int from, final int to) {
    // Packs from into the high 32 bits and to into the low 32 bits, so (u, v) and (v, u) get
    // different keys; the mask stops a negative to from filling the high bits.
    return ((long) from << 32) | (to & 0xffffffffL);
  }
}
