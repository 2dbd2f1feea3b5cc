/*
 * Computes a convex hull over 3D points through the inherited HullBuilder and caches the hull's
 * vertices, triangle faces, centroid and axis-aligned extents. The move methods (translate,
 * transform, rotate, rotateAround) change the vertices and centroid in place but leave the extents
 * as they were at the last build. The collision queries work on the Minkowski difference of two
 * hulls' vertex sets, using support points: intersects runs a GJK-style simplex search,
 * computePenetration grows a polytope from the simplex intersects left behind, and
 * findClosestVector drives distance and getSeparation. All three queries share the scratch list
 * points, so computePenetration depends on a preceding intersects call on the same hull, and
 * queries on one hull cannot overlap.
 */
package com.talrerel.osmose.visualization.gdxengine.bounds;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.geometry.hull.HullBuilder;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A ConvexHull represents the convex bounds of a number of points.
 */
public class ConvexHull extends HullBuilder {
  /**
   * Pass limit for findClosestVector; when it runs out, the method reports a vector whose
   * components are all infinite.
   */
  private static final int GJK_SEPARATION_ITERATIONS = 10;
  /**
   * Pass limit for the polytope expansion in computePenetration; when it runs out, that method
   * returns null.
   */
  private static final int GJK_PENETRATION_ITERATIONS = 10;
  /**
   * Pass limit for the simplex loop in intersects; when it runs out, intersects returns false.
   */
  private static final int GJK_INTERSECT_ITERATIONS = 10;
  /**
   * Stops the penetration search once a support point's projection on a face normal is within this
   * distance of that face's plane offset.
   */
  private static final float EPA_ERROR_TOLERANCE = 0.01f;

  /**
   * Scratch simplex or polytope vertex list that intersects, computePenetration, findClosestVector
   * and the reduce and update helpers all read and shrink; intersects and findClosestVector clear
   * it first, computePenetration does not.
   */
  private final ArrayList<Vector3> points = new ArrayList<Vector3>();
  /**
   * Mean of the vertices, set by buildHull and then moved in place by the transform methods;
   * getCentroid hands out this same object.
   */
  protected Vector3 centroid = new Vector3();
  /**
   * Holds the raw input points until at least four have accumulated; after a successful build it
   * is replaced by the hull's own vertices only.
   */
  protected Array<Vector3> vertices = new Array<Vector3>();
  /**
   * Per-axis size (max minus min) computed only by buildHull; hasVolume and, through it,
   * intersects depend on it.
   */
  protected Vector3 extents = new Vector3();
  /**
   * Index triples into vertices produced by the builder, replaced only when a build with four or
   * more points succeeds.
   */
  private Array<Face> faces = new Array<Face>();
  /**
   * Pivot used by rotate and subtracted from the centroid in transform; setOrigin copies into this
   * object rather than replacing it.
   */
  private final Vector3 origin = new Vector3();
  /**
   * Last absolute rotation applied by rotate or taken from a transform matrix; rotate turns the
   * hull by the difference from it.
   */
  private final Quaternion rotation = new Quaternion();

  /**
   * One hull triangle as three indices into the vertices array as it stood at build time.
   */
  public static final class Face {
    Face(final int vertex1, final int vertex2, final int vertex3) {
      this.vertex1 = vertex1;
      this.vertex2 = vertex2;
      this.vertex3 = vertex3;
    }

    public int vertex1, vertex2, vertex3;

    @Override
    public final String toString() {
      return "Face : [" + vertex1 + "," + vertex2 + "," + vertex3 + "]";
    }
  }

  /**
   * A polytope face holding references to three vectors; computePenetration keeps these in lists
   * that are searched through equals.
   */
  public static final class Triangle {
    Triangle(final Vector3 pointA, final Vector3 pointB, final Vector3 pointC) {
      this.setPoints(pointA, pointB, pointC);
    }

    Triangle() {
      this.setPoints(new Vector3(), new Vector3(), new Vector3());
    }

    Vector3 pointA;
    Vector3 pointB;
    Vector3 pointC;

    @Override
    public final boolean equals(final Object o) {
      if (o == null) { return false; }

      if (this.getClass() != o.getClass()) { return false; }

      final Triangle other = (Triangle) o;
      return (this.pointA.equals(other.pointA) || this.pointA.equals(other.pointB) || this.pointA
          .equals(other.pointC)) && (this.pointB.equals(other.pointA) || this.pointB.equals(other.pointB) || this.pointB
          .equals(other.pointC)) && (this.pointC.equals(other.pointA) || this.pointC.equals(other.pointB) || this.pointC
          .equals(other.pointC));

    }

    @Override
    public final String toString() {
      return "[" + this.pointA.toString() + "," + this.pointB.toString() + "," + this.pointC.toString() + ",]";
    }

    /**
     * Stores the references as given, so a triangle shares its vectors with the simplex points it
     * was built from.
     */
    public final void setPoints(final Vector3 pointA, final Vector3 pointB, final Vector3 pointC) {
      this.pointA = pointA;
      this.pointB = pointB;
      this.pointC = pointC;
    }
  }

  /**
   * constructs Hull out of the builder
   */
  private void buildHull(final Array<Vector3> v) {
    // Any exception thrown during the build is only logged, so fields keep whatever values they
    // held when the failure occurred.
    try {
      // With four or more points the builder computes the hull; with fewer, they are appended to
      // vertices and a build is attempted once the total reaches four.
      if (v.size >= 4) {
        // The builder API takes a plain array, so the libGDX Array is copied element by element.
        final Vector3[] newVertices = new Vector3[v.size];
        int count = 0;
        for (final Vector3 point : v) {
          newVertices[count++] = point;
        }
        if (newVertices.length < 4) {
          throw new IllegalArgumentException("Less than four input points specified");
        }
        // The builder calls must run in this order: allocate, load, compute, triangulate; only
        // then do getVertexCount, getVertexCoordinates and getFaceIndices return the result.
        super.allocateBuffers(newVertices.length);
        super.loadPoints(newVertices, newVertices.length);
        super.computeHull();
        // Triangulating first is what lets each face below be read as exactly three indices.
        this.triangulate();
        // Coordinates come back flattened as x,y,z triples, so two hull vertices give six floats
        // that are read at offsets 0 and 3.
        final float[] vertexPointer = new float[this.getVertexCount() * 3];
        this.getVertexCoordinates(vertexPointer);
        final Array<Vector3> hullVertices = new Array<Vector3>();
        for (int i = 0; i < vertexPointer.length; i += 3) {
          hullVertices.add(new Vector3(vertexPointer[i], vertexPointer[i + 1], vertexPointer[i + 2]));
        }
        // Interior input points are dropped here, so later merges and addVertices calls carry only
        // the hull's vertices forward.
        this.vertices = hullVertices;
        final Array<Face> newFaces = new Array<Face>();
        for (final int[] face : this.getFaceIndices()) {
          newFaces.add(new Face(face[0], face[1], face[2]));
        }
        this.faces = newFaces;
      } else {
        // Fewer than four points: they are appended to the running list and, once that list
        // reaches four, the build recurses on it.
        this.vertices.addAll(v);
        if (this.vertices.size >= 4) {
          this.buildHull(this.vertices);
        }
      }
      // Centroid is the plain average of the vertices; with an empty vertex list the divisions by
      // zero yield NaN components.
      float xSum = 0, ySum = 0, zSum = 0;
      for (int i = 0; i < this.vertices.size; i++) {
        xSum += this.vertices.get(i).x;
        ySum += this.vertices.get(i).y;
        zSum += this.vertices.get(i).z;
      }
      this.centroid = new Vector3(xSum / this.vertices.size, ySum / this.vertices.size, zSum / this.vertices.size);
      // Minimums start at positive infinity and maximums at negative infinity so the first vertex
      // sets both; vertices (0,0,0) and (2,1,3) give extents (2,1,3).
      float xMinimum = Float.POSITIVE_INFINITY;
      float yMinimum = Float.POSITIVE_INFINITY;
      float zMinimum = Float.POSITIVE_INFINITY;
      float xMaximum = Float.NEGATIVE_INFINITY;
      float yMaximum = Float.NEGATIVE_INFINITY;
      float zMaximum = Float.NEGATIVE_INFINITY;

      for (final Vector3 vertex : this.vertices) {
        if (vertex.x < xMinimum) xMinimum = vertex.x;
        if (vertex.y < yMinimum) yMinimum = vertex.y;
        if (vertex.z < zMinimum) zMinimum = vertex.z;
        if (vertex.x > xMaximum) xMaximum = vertex.x;
        if (vertex.y > yMaximum) yMaximum = vertex.y;
        if (vertex.z > zMaximum) zMaximum = vertex.z;
      }
      this.extents = new Vector3(xMaximum - xMinimum, yMaximum - yMinimum, zMaximum - zMinimum);
    } catch (final Exception e) {
      // The exception is not rethrown, so callers cannot tell that the build failed.
      Gdx.app.error("ConvexHull", "Error in build");
    }
  }/*buildHull*/

  /**
   * The returned extents come from the last build and are unaffected by translate, transform,
   * rotate or rotateAround.
   */
  public Vector3 getExtents() {
    // Returns a copy of the extents of the hull.
    return this.extents.cpy();
  }

  /**
   * Returns a copy of the set of vertices.
   */
  public final Array<Vector3> getVertices() {
    // Each vertex is copied, so callers and getSupportPoints cannot move this hull's vertices
    // through the result.
    final Array<Vector3> copies = new Array<Vector3>();
    for (final Vector3 vertex : this.vertices) {
      copies.add(vertex.cpy());
    }
    return copies;
  }

  /**
   * Gets the centroid, i.e. the averaged position of the vertices.
   */
  public final Vector3 getCentroid() {
    // Returns the live object, not a copy, unlike getVertices.
    return this.centroid;
  }

  /**
   * Merges another hull and builds a new hull which is the smallest enclosing hull of both
   */
  public final ConvexHull merge(final ConvexHull hull) {
    // The other hull's vertices arrive as copies, so it is left unchanged; with fewer than four in
    // total nothing is rebuilt and the centroid and extents keep their earlier values.
    this.vertices.addAll(hull.getVertices());
    if (this.vertices.size >= 4) {
      this.buildHull(this.vertices);
    }
    return this;
  }

  /**
   * Adds vertices to the hull builder
   */
  public final ConvexHull addVertices(final Array<Vector3> vertices) {
    // Below four vertices no build happens and the added vectors simply sit in the list.
    this.vertices.addAll(vertices);
    if (this.vertices.size >= 4) {
      this.buildHull(this.vertices);
    }
    return this;
  }

  /**
   * Makes a copy of this ConvexHull
   */
  public ConvexHull copy() {
    // A fresh hull is rebuilt from copies of these vertices, so the copy starts with a zero origin
    // and identity rotation rather than this hull's.
    return new ConvexHull().merge(this);
  }

  /**
   * Translates this ConvexHull by translation.
   */
  public ConvexHull translate(final Vector3 translation) {
    // Vertices and centroid move in place; extents stay valid because size is unchanged, and
    // origin is not moved.
    for (final Vector3 vector3 : this.vertices) {
      vector3.add(translation);
    }
    this.centroid.add(translation);

    return this;
  }

  /**
   * Returns true if the hull has volume, i.e., the extents are not all zero.
   */
  public boolean hasVolume() {
    // A hull that has never been built keeps its initial zero extents and reports false here, so
    // intersects returns false for it.
    return !this.extents.isZero();
  }

  /**
   * Applies a transformation to the points and centroid.
   */
  public ConvexHull transform(final Matrix4 transformation) {
    // The matrix's rotation becomes the stored rotation, so a later rotate call measures its
    // difference from this one.
    final Quaternion transformationRotation = transformation.getRotation(new Quaternion());
    this.rotation.set(transformationRotation);
    // Offset of the centroid from the pivot origin, kept aside so it can be turned by the rotation
    // alone.
    final Vector3 centroidWorldSpace = this.centroid.cpy().sub(this.origin);
    final Vector3 rotatedCentroidWorldSpace = centroidWorldSpace.cpy().mul(transformationRotation);
    final Matrix4 modificationMatrix =
        new Matrix4(transformation.getTranslation(new Vector3()), transformationRotation,
            transformation.getScale(new Vector3()));
    // These three steps give centroid = M·origin + R·(centroid − origin): with origin (0,0,0),
    // centroid (1,0,0) and a pure translation by (5,0,0), the centroid goes to (0,0,0), then
    // (5,0,0), then (6,0,0).
    this.centroid.sub(centroidWorldSpace);
    this.centroid.mul(modificationMatrix);
    this.centroid.add(rotatedCentroidWorldSpace);
    // Each vertex v becomes T·(v − offset) + R·offset, where offset is the centroid's distance
    // from the origin and T is the full given matrix.
    for (final Vector3 vertex : this.vertices) {
      vertex.sub(centroidWorldSpace);
      vertex.mul(transformation);
      vertex.add(rotatedCentroidWorldSpace);
    }
    return this;
  }

  @Override
  public String toString() {
    // Lists the vertices comma-separated; a hull with no vertices prints "Hull : []".
    String hull = "Hull : [";
    for (int c = 0; c < this.vertices.size; c++) {
      final Vector3 vertex = this.vertices.get(c);
      hull += vertex.toString() + (c == this.vertices.size - 1 ? "" : ",");
    }
    hull += "]";
    return hull;
  }

  public Vector3 getOrigin() {
    // Returns the live pivot; changing it changes where rotate and transform pivot.
    return this.origin;
  }

  public void setOrigin(final Vector3 position) {
    // Copies the components, so the caller's vector stays independent of the hull.
    this.origin.set(position);
  }


  /**
   * Turns the centroid and every vertex about the given point; unlike rotate, this does not update
   * the stored rotation.
   */
  public ConvexHull rotateAround(final Vector3 point, final Quaternion quaternion) {
    this.centroid.sub(point);
    this.centroid.mul(quaternion);
    this.centroid.add(point);
    for (final Vector3 vertex : this.vertices) {
      vertex.sub(point);
      vertex.mul(quaternion);
      vertex.add(point);
    }
    return this;
  }

  /**
   * Calculates the distance to another hull's closest point. The result is the length of the vector returned by
   * getSeparation().
   *
   * @param hull
   * @return the distance to hull's closest point, or Float.POSITIVE_INFINITY if no separation vector is found
   */
  public final float distance(final ConvexHull hull) {
    final Vector3 vector = this.findClosestVector(hull);
    // When findClosestVector runs out of passes it returns an all-infinite vector, whose length is
    // infinite too.
    return vector == null ? Float.POSITIVE_INFINITY : vector.len();
  }

  /**
   * Obtains the separation vector between this hull and another. The length of this vector is the distance between the
   * two hulls.
   *
   * @param hull
   * @return the separation vector between the two hulls
   */
  public final Vector3 getSeparation(final ConvexHull hull) {
    //execute GJK
    final Vector3 vector = this.findClosestVector(hull);
    // The result is the search direction left by the GJK loop in findClosestVector.
    return vector;
  }

  // Adds every triangle of the current points that is neither known yet nor removed.
  private void addTriangles(final ArrayList<Triangle> uniqueTriangles, final ArrayList<Triangle> removed) {
    // For point i, j walks size−2 steps and k, l wrap around the list; with four points this
    // yields (0,1,2), (0,2,3), (1,2,3) and (1,3,0), and the remaining triples equal one of these
    // under order-free equality, so a tetrahedron gives its four faces. With three points only one
    // triangle survives.
    final int size = this.points.size();
    for (int i = 0; i < size; i++) {
      final Vector3 pointA = this.points.get(i);
      for (int j = i; j < i + (size - 2); j++) {
        final int k = j < size - 1 ? (j % (size - 1)) + 1 : j % (size - 1);
        final int l = j < size - 2 ? (j % (size - 2)) + 2 : j % (size - 2);
        final Triangle triangle = new Triangle(pointA, this.points.get(k), this.points.get(l));
        // Faces already expanded in earlier passes stay in removed and are never added back.
        if (!uniqueTriangles.contains(triangle) && !removed.contains(triangle)) {
          uniqueTriangles.add(triangle);
        }
      }
    }
  }

  /**
   * Picks, among the faces not yet expanded, the nearest one that a ray from the origin along
   * direction hits inside the face; that face is then marked removed, and its three vertices
   * become the new points.
   */
  private Plane findNearestPlane(final Vector3 direction, final ArrayList<Triangle> removedTriangles,
      final ArrayList<Triangle> uniqueTriangles) {
    // Normalizes the caller's vector in place, so computePenetration's sign argument is changed by
    // the first call.
    direction.nor();
    final Plane plane = new Plane();
    final Plane planeAway = new Plane();
    final Triangle closestTriangle = new Triangle();
    final Vector3 rayPlaneIntersection = new Vector3();
    float lengthFromOrigin = Float.POSITIVE_INFINITY;
    for (final Triangle triangle : uniqueTriangles) {
      if (!removedTriangles.contains(triangle)) {

        // Points of the triangle
        final Vector3 pointA = triangle.pointA;
        final Vector3 pointB = triangle.pointB;
        final Vector3 pointC = triangle.pointC;
        // Face normal from AB × AC, normalized; its initial orientation depends on the vertex
        // order.
        final Vector3 normal = pointB.cpy().sub(pointA).crs(pointC.cpy().sub(pointA)).nor();
        // The normal is flipped to face along direction so the plane lies in front of the ray cast
        // from the origin.
        if (direction.dot(normal) < 0.0f) {
          normal.scl(-1f);
        }/*if*/
        plane.set(pointA, normal);
        if (Intersector.intersectRayPlane(new Ray(Vector3.Zero, direction), plane, rayPlaneIntersection)) {
          // Only hits nearer than the best one so far are tested for lying inside the face.
          if (rayPlaneIntersection.len() < lengthFromOrigin) {
            final Vector3 edgeOneVector = triangle.pointB.cpy().sub(triangle.pointA);
            final Vector3 edgeTwoVector = triangle.pointC.cpy().sub(triangle.pointB);
            final Vector3 edgeThreeVector = triangle.pointA.cpy().sub(triangle.pointC);

            final Vector3 aPerp = rayPlaneIntersection.cpy().sub(triangle.pointA);
            final Vector3 bPerp = rayPlaneIntersection.cpy().sub(triangle.pointB);
            final Vector3 cPerp = rayPlaneIntersection.cpy().sub(triangle.pointC);

            // Each edge crossed with the vector from its start to the hit point gives a vector
            // normal to the face; the hit lies inside when all three point the same way, which the
            // two non-negative dot products check.
            final Vector3 cone1 = edgeOneVector.crs(aPerp);
            final Vector3 cone2 = edgeTwoVector.crs(bPerp);
            final Vector3 cone3 = edgeThreeVector.crs(cPerp);

            // If the origin projects to a point on the triangle
            final boolean originProjectsToTriangle = cone1.dot(cone2) >= 0 && cone1.dot(cone3) >= 0;

            if (originProjectsToTriangle) {
              planeAway.set(plane);
              lengthFromOrigin = rayPlaneIntersection.len();
              closestTriangle.setPoints(triangle.pointA, triangle.pointB, triangle.pointC);
            }/*if*/
          }
        }//if
      }/*if*/
    }
    // closestTriangle is a separate object, yet remove still finds the stored face because equals
    // compares points; if no face qualified it holds three fresh zero vectors.
    removedTriangles.add(closestTriangle);
    uniqueTriangles.remove(closestTriangle);
    // The simplex is replaced by the chosen face, stored in reverse order, so the next
    // addTriangles builds faces from these three points plus any new support point.
    this.points.clear();
    this.points.addAll(new ArrayList<Vector3>(Arrays.asList(closestTriangle.pointC, closestTriangle.pointB,
        closestTriangle.pointA)));
    return planeAway;
  }

  private Vector3 findClosestVector(final ConvexHull shape2) {
    this.points.clear();
    // The first search direction points from this centroid toward the other hull's centroid.
    final Vector3 d = shape2.centroid.cpy().sub(this.centroid).nor();
    final ArrayList<Vector3> shape1Support = new ArrayList<Vector3>();
    final ArrayList<Vector3> shape2Support = new ArrayList<Vector3>();

    final Vector3 diffPoint1 = this.supportDifference(shape2, d, shape1Support, shape2Support);
    this.points.add(diffPoint1);

    // scl flips d in place, so the second support point is taken in the opposite direction.
    final Vector3 diffPoint2 = this.supportDifference(shape2, d.scl(-1f), shape1Support, shape2Support);

    this.points.add(diffPoint2);
    // Sets d to point from the segment's nearest point toward the origin.
    this.updateSegment(d);

    Vector3 closestVector = new Vector3();
    float lastAdded = 0;
    // Points already used are remembered so tied support pairs are not reused.
    final ArrayList<Vector3> explored = new ArrayList<Vector3>(this.points);
    for (int p = 0; p < GJK_SEPARATION_ITERATIONS; p++) {
      // A zero direction means the origin lies on the simplex; the simplex is refined once more
      // and the resulting direction is returned.
      if (d.isZero()) {
        if (this.points.size() == 2) {
          this.updateSegment(d);
        } else {
          this.updateSimplex(d);
        }
        return d;
      }
      float dot = 0;
      // Flips d so that its dot product with the first simplex point is not positive.
      if (d.dot(this.points.get(0)) > 0) {
        d.scl(-1f);
      }
      Vector3 potentialNewVector = this.supportDifference(shape2, d, shape1Support, shape2Support);
      // When both hulls have several equally extreme vertices, every pairing is tried in row
      // order, (0,0), (1,0), (0,1), (1,1) for two each, and the shortest unexplored difference is
      // kept.
      if (shape1Support.size() > 1 && shape2Support.size() > 1) {
        for (int i = 0, j = 0; i < shape1Support.size() && j < shape2Support.size();) {
          final Vector3 cpy = shape1Support.get(i).cpy();
          final Vector3 cpy2 = shape2Support.get(j).cpy();
          final Vector3 newVector = cpy.sub(cpy2);
          if (!explored.contains(newVector) && newVector.len() < potentialNewVector.len()) {
            potentialNewVector = newVector;
          }
          if (++i == shape1Support.size()) {
            j++;
            i = 0;
          }
        }
      }/*if*/
      // Progress measure: the new point's projection on d minus the projection of the shortest
      // current simplex point.
      dot += potentialNewVector.dot(d);
      Vector3 maxVector = new Vector3();
      // Picks the shortest of three simplex points, ties going to the lower index.
      if (this.points.size() == 3) {
        if (this.points.get(0).len() <= this.points.get(1).len() && this.points.get(0).len() <= this.points.get(2).len()) {
          maxVector = this.points.get(0).cpy();
        } else if (this.points.get(1).len() <= this.points.get(0).len() && this.points.get(1).len() <= this.points.get(2).len()) {
          maxVector = this.points.get(1).cpy();
        } else if (this.points.get(2).len() <= this.points.get(1).len() && this.points.get(2).len() <= this.points.get(0).len()) {
          maxVector = this.points.get(2).cpy();
        }
      }/*if*/
      else if (this.points.size() == 2) {
        // Picks the shorter of two points; when they are equal the second one wins.
        maxVector = this.points.get(0).len() < this.points.get(1).len() ? this.points.get(0).cpy() : this.points.get(1).cpy();
      }/*if*/
      dot -= maxVector.dot(d);
      // An exactly unchanged progress value counts as a stall; since lastAdded starts at 0, a zero
      // gain in the first pass also triggers this. The restart needs at least three distinct
      // Minkowski differences for the three next calls.
      if (dot == lastAdded) {
        // No progress: restart from the three shortest points of the Minkowski difference.
        final Set<Vector3> p12 = this.minkowskiDifference(shape2);
        this.points.clear();
        final Iterator<Vector3> vectors = p12.iterator();
        this.points.add(vectors.next());
        this.points.add(vectors.next());
        this.points.add(vectors.next());
        this.updateSimplex(d);
        return d;
      }/*if*/

      // A gain under one unit is treated as converged; a gain of 0.4, for example, returns the
      // current d.
      if (Math.abs(dot) < 1.0f) {
        return d;
      }/*if*/

      // This unbraced condition governs the whole if-else chain below, so points already in the
      // simplex are never added again.
      if(!this.points.contains(potentialNewVector))
      if (this.points.size() < 3) {
        this.points.add(potentialNewVector);
      } else if (potentialNewVector.len() <= this.points.get(0).len()
          && this.points.get(0).len() >= this.points.get(1).len() && this.points.get(0).len() >= this.points.get(2).len()) {
        this.points.set(0, potentialNewVector);
      } else if (potentialNewVector.len() <= this.points.get(1).len()
          && this.points.get(1).len() >= this.points.get(0).len() && this.points.get(1).len() >= this.points.get(2).len()) {
        this.points.set(1, potentialNewVector);
      } else if (potentialNewVector.len() <= this.points.get(2).len()
          && this.points.get(2).len() >= this.points.get(1).len() && this.points.get(2).len() >= this.points.get(0).len()) {
        this.points.set(2, potentialNewVector);
      }
      // Update the simplex and create a new search direction.
      if (this.points.size() == 3) {
        this.updateSimplex(d);
      } else if (this.points.size() == 2) {
        this.updateSegment(d);
      } else {
        d.set(this.points.get(0));
      }
      explored.add(potentialNewVector);
      lastAdded = dot;
    }
    // If the algorithm doesn't converge within max iterations, we'll assume it will never converge.
    closestVector.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

    return closestVector;
  }

  private Set<Vector3> minkowskiDifference(final ConvexHull hull) {
    // Orders by length so the set's iterator gives the shortest differences first; equal lengths
    // fall back to x, y, z so distinct vectors are all kept.
    final Comparator<Vector3> centroidComparator = (arg0, arg1) -> {
      if (arg0.len() < arg1.len()) {
        return -1;
      } else if (arg0.len() > arg1.len()) {
        return 1;
      } else {
        final int cx = Float.compare(arg0.x, arg1.x);
        if (cx != 0) {
          return cx;
        }
        final int cy = Float.compare(arg0.y, arg1.y);
        return cy != 0 ? cy : Float.compare(arg0.z, arg1.z);
      }
    };

    // Holds every vertex-to-vertex difference this − other, up to n·m entries; exactly equal
    // differences collapse to one.
    final TreeSet<Vector3> orderedSet = new TreeSet<Vector3>(centroidComparator);
    for (final Vector3 p1 : this.vertices) {
      for (final Vector3 p2 : hull.vertices) {
        orderedSet.add(p1.cpy().sub(p2));
      }/*end for*/
    }/*end for*/

    return orderedSet;
  }/*end method*/

  private Vector3 supportDifference(final ConvexHull hull, final Vector3 searchDirection, final ArrayList<Vector3>
      shape1Support, final ArrayList<Vector3> shape2Support) {
    // The two lists are outputs: afterwards they hold every tied extreme vertex of each hull for
    // the caller's pairing loop.
    shape1Support.clear();
    shape2Support.clear();

    shape1Support.addAll(this.getSupportPoints(searchDirection));
    // The other hull is searched in the opposite direction, so the difference is the Minkowski
    // difference's support point along searchDirection.
    shape2Support.addAll(hull.getSupportPoints(searchDirection.cpy().scl(-1f)));

    return shape1Support.get(0).cpy().sub(shape2Support.get(0));
  }/*end method*/

  // Updates the simplex and creates a search direction.
  private void updateSimplex(final Vector3 direction) {
    // A, B and C are copies; the later points.remove calls still find their originals because
    // Vector3 equality compares components.
    Vector3 A = new Vector3(this.points.get(0)), B = new Vector3(this.points.get(1)), C = new Vector3(this.points.get(2)), normal =
        new Vector3();

    final Vector3 ab = B.cpy().sub(A);
    final Vector3 ac = C.cpy().sub(A);

    // The normal is zero when the three points are collinear or coincide, which selects the
    // degenerate branch.
    normal = ab.cpy().nor().crs(ac.cpy().nor()).nor();


    // Degenerate triangle: points within 0.1 per component of a point already kept are dropped
    // before reducing to a segment or a single point.
    if (normal.isZero()) {
      final ArrayList<Vector3> filteredPoints = this.points;
      final ArrayList<Vector3> pointsFiltered = new ArrayList<Vector3>();
      for (final Vector3 aFiltered : filteredPoints) {
        boolean accept = true;
        for (final Vector3 aPointsFiltered : pointsFiltered) {
          if (aFiltered.epsilonEquals(aPointsFiltered, 0.1f)) {
            accept = false;
          }/*if*/
        }/*for*/
        if (accept) {
          pointsFiltered.add(aFiltered);
        }/*if*/
      }/*for*/

      filteredPoints.clear();
      filteredPoints.addAll(pointsFiltered);

      if (this.points.size() == 2) {
        this.updateSegment(direction);
      } else if (this.points.size() == 3) {
        // Line segments AB and AC.
        final Vector3 abLine = ab.cpy();
        final Vector3 acLine = ac.cpy();

        // If they're parallel to each other, we'll remove one.
        if (abLine.isCollinear(acLine)) {
          // Remove the end point of the shorter line segment.
          if (abLine.len() > acLine.len()) {
            this.points.remove(C);
            this.updateSegment(direction);
          } else {
            this.points.remove(B);
            this.updateSegment(direction);
          }
        } else {
          this.points.remove(A);
          this.updateSegment(direction);
        }
      } else {
        // Only one point remains, so the direction is that point itself.
        direction.set(this.points.get(0));
        final Vector3 closest = this.points.get(0);
      }
    } else {
      // Non-degenerate triangle: with A moved to the origin, the triangle and the origin's image
      // are rotated so the origin can be projected by dropping x and tested against the triangle
      // in 2D.
      final Vector3 penetrationVector = new Vector3();
      final Vector3 translation = new Vector3(A);
      // The origin expressed relative to A, rotated along with the triangle.
      final Vector3 zero = new Vector3(A).scl(-1);

      // Move A to the origin and rotate the triangle towards the y-z plane.
      final Vector3 cPrimeBrotated = B.cpy().sub(A);
      final Vector3 cPrimeCrotated = C.cpy().sub(A);
      final Vector3 cPrimeArotated = A.cpy().sub(A);
      final Quaternion rotationA =
          new Quaternion().setFromCross(cPrimeBrotated.cpy().nor(), Vector3.Z.cpy());
      Geometry.roundToThousandth(cPrimeBrotated.mul(rotationA));
      Geometry.roundToThousandth(cPrimeCrotated.mul(rotationA));
      Geometry.roundToThousandth(zero.mul(rotationA));

      final Vector3 planeShiftCRotated = cPrimeCrotated.cpy().scl(0, 1, 1);

      final Quaternion rotation2 = new Quaternion();
      // When C's rotated image has no y component, a fixed x-to-y rotation is used instead of
      // building one from C.
      if (planeShiftCRotated.y == 0.0f) {
        rotation2.setFromCross(Vector3.X, Vector3.Y);
      } else {
        rotation2.setFromCross(cPrimeCrotated.cpy().nor(), planeShiftCRotated.nor());
      }
      Geometry.roundToThousandth(cPrimeCrotated.mul(rotation2));
      Geometry.roundToThousandth(zero.mul(rotation2));

      final Vector3 shiftedZero = new Vector3(zero);
      // Dropping x projects the origin's image onto the plane where the rotated triangle is
      // tested.
      shiftedZero.x = 0.0f;
      if (Intersector.isPointInTriangle(shiftedZero, cPrimeArotated, cPrimeBrotated, cPrimeCrotated)) {
        penetrationVector.set(shiftedZero);
        // The point is mapped back by undoing the second rotation, then the first, then adding A
        // back.
        Geometry.roundToThousandth(penetrationVector.mul(rotation2.conjugate()).mul(rotationA.conjugate()).add(translation));
        // The direction runs from the triangle's nearest point toward the origin.
        direction.set(penetrationVector).scl(-1);
      } else {
        // If the penetration vector isn't clear, we'll need to grab the
        // closest point of the simplex.

        // Closest point (and corresponding distance) to each sub line.
        // line AB
        final Vector3 closestLineAB = Geometry.closestPointOnSegment(cPrimeArotated, cPrimeBrotated, shiftedZero);
        final float distanceABTridrant = closestLineAB.dst(shiftedZero);
        // line AC
        final Vector3 closestLineAC = Geometry.closestPointOnSegment(cPrimeArotated, cPrimeCrotated, shiftedZero);
        final float distanceACTridrant = closestLineAC.dst(shiftedZero);
        // line BC
        final Vector3 closestLineBC = Geometry.closestPointOnSegment(cPrimeBrotated, cPrimeCrotated, shiftedZero);
        final float distanceBCTridrant = closestLineBC.dst(shiftedZero);

        // We'll select the closest line and set the direction from its unrotated closest point.
        if (distanceABTridrant <= distanceACTridrant && distanceABTridrant <= distanceBCTridrant) {
          penetrationVector.set(closestLineAB);
          Geometry.roundToThousandth(penetrationVector.mul(rotation2.conjugate()).mul(rotationA.conjugate()).add(translation));
          direction.set(penetrationVector).scl(-1);
        } else if (distanceACTridrant <= distanceABTridrant && distanceACTridrant <= distanceBCTridrant) {
          penetrationVector.set(closestLineAC);
          Geometry.roundToThousandth(penetrationVector.mul(rotation2.conjugate()).mul(rotationA.conjugate()).add(translation));
          direction.set(penetrationVector).scl(-1);
        } else if (distanceBCTridrant <= distanceACTridrant && distanceBCTridrant <= distanceABTridrant) {
          penetrationVector.set(closestLineBC);
          Geometry.roundToThousandth(penetrationVector.mul(rotation2.conjugate()).mul(rotationA.conjugate()).add(translation));
          direction.set(penetrationVector).scl(-1);
        }
      }
    }/*end if*/
  }

  // Updates the search direction from a two-point simplex.
  private void updateSegment(final Vector3 direction) {
    // With a = (1,1,0) and b = (1,−1,0), the nearest segment point to the origin is (1,0,0) and
    // the direction becomes (−1,0,0).
    final Vector3 a = new Vector3(this.points.get(0)), b = new Vector3(this.points.get(1));
    if (b.cpy().sub(a).isZero()) {
      // Coincident ends leave no segment, so the direction is the point itself, not negated.
      direction.set(a);
    } else {
      direction.set(Geometry.closestPointOnSegment(a, b, Vector3.Zero)).scl(-1f);
    }
  }

  private ArrayList<Vector3> getSupportPoints(final Vector3 dir) {
    // Returns every vertex whose projection on dir is largest, as copies; ties need exact float
    // equality, so a cube with dir (1,0,0) gives its four +x corners. A hull without vertices
    // gives an empty list.
    final ArrayList<Vector3> maxPoints = new ArrayList<Vector3>();
    float maxPoint = Float.NEGATIVE_INFINITY;
    for (final Vector3 nextDirVertex : this.getVertices()) {
      final float projection = nextDirVertex.dot(dir);
      if (projection > maxPoint) {
        maxPoints.clear();
        maxPoints.add(nextDirVertex);
        maxPoint = projection;
      } else if (projection == maxPoint) {
        maxPoints.add(nextDirVertex);
      }/*end if*/
    }/*end for*/
    return maxPoints;
  }/*end method*/

  private static float determinant(final Vector3 a, final Vector3 b, final Vector3 c, final Vector3 d) {
    // Rows (p.x, p.y, p.z, 1); a transpose keeps the determinant, so storage order does not
    // matter. The value is six times the signed volume of tetrahedron abcd, and its sign says on
    // which side of the plane through b, c and d the point a lies.
    return new Matrix4(new float[] {a.x, b.x, c.x, d.x, a.y, b.y, c.y, d.y, a.z, b.z, c.z, d.z, 1.0f, 1.0f, 1.0f, 1.0f}).det();
  }

  // Reduces the triangle simplex to the feature nearest the origin and sets the new search direction;
  // returns the triangle normal when the triangle itself is kept, otherwise null.
  private Vector3 reduceTriangle(final Vector3 A, final Vector3 B, final Vector3 C, final Vector3 dir) {
    // A is the newest point; zero is the vector from A to the origin. The cross-product tests
    // locate the origin relative to edge AC, edge AB or the face itself.
    final Vector3 zero = A.cpy().scl(-1);
    final Vector3 AB = B.cpy().sub(A);
    final Vector3 AC = C.cpy().sub(A);
    final Vector3 ABC = AB.cpy().crs(AC);
    // Origin lies outside edge AC: keep A and C when AC points toward it, otherwise try edge AB,
    // otherwise keep A alone.
    if (ABC.cpy().crs(AC).dot(zero) > 0) {
      if (AC.dot(zero) > 0) {
        this.points.remove(B);
        // AC × AO × AC is perpendicular to AC and points toward the origin.
        dir.set(AC.cpy().crs(zero).crs(AC));
      } else if (AB.dot(zero) > 0) {
        this.points.remove(C);
        dir.set(AB.cpy().crs(zero).crs(AB));
      } else {
        this.points.remove(B);
        this.points.remove(C);
        dir.set(zero);
      }/*end if*/
      return null;
    } else if (AB.cpy().crs(ABC).dot(zero) > 0) {
      if (AB.dot(zero) > 0) {
        this.points.remove(C);
        dir.set(AB.cpy().crs(zero).crs(AB));
      } else {
        this.points.remove(B);
        this.points.remove(C);
        dir.set(zero);
      }/*end if*/
      return null;
    }/*end if*/

    // Origin lies over the face: all three points stay and the direction is the face normal,
    // flipped to face the origin.
    if (ABC.dot(zero) > 0) {
      dir.set(ABC);
    } else {
      dir.set(ABC.scl(-1));
    }/*end if*/
    return ABC;
  }/*end method*/

  /**
   * Rotates the ConvexHull about its origin so that its rotation becomes the one specified in the quaternion
   *
   * @param quaternion
   */
  public void rotate(final Quaternion quaternion) {
    // The angle results are not used; only the quaternion q feeds the rotation below.
    quaternion.getAngleAround(Vector3.Y);
    this.rotation.getAngleAround(Vector3.Y);
    // q is the difference from the stored rotation to the target: turning from 30° about Y to 90°
    // about Y applies a 60° turn.
    final Quaternion q = quaternion.cpy().mul(this.rotation.cpy().conjugate());
    q.getAngleAround(Vector3.Y);
    // rotate centroid about origin
    this.centroid.sub(this.origin);
    this.centroid.mul(q);
    this.centroid.add(this.origin);
    for (final Vector3 vertex : this.vertices) {
      //rotate vertex about origin
      vertex.sub(this.origin);
      vertex.mul(q);
      vertex.add(this.origin);
    }
    // The target becomes the stored rotation, so calling again with the same quaternion applies no
    // turn.
    this.rotation.set(quaternion);
  }

  /**
   * Obtains whether this hull intersects another. If they do, the penetration vector must be found to move them out of
   * intersection
   *
   * @param hull
   * @param aligned
   * @return true if the hulls intersect
   */
  public final boolean intersects(final ConvexHull hull, final boolean aligned) {
    boolean intersect = false;
    int lastAdded = 0;
    this.points.clear();

    // Hulls with all-zero extents, including unbuilt ones, never count as intersecting.
    if (!this.hasVolume() || !hull.hasVolume()) {
      return false;
    }

    // Arbitrary first direction.
    final Vector3 originDirection = new Vector3(1, 0, 0);

    // Perform GJK to see if the objects intersect.

    final ArrayList<Vector3> localSupport1 = this.getSupportPoints(originDirection);
    // scl flips originDirection in place; it is overwritten before its next use.
    final ArrayList<Vector3> localSupport2 = hull.getSupportPoints(originDirection.scl(-1f));

    if (localSupport1.isEmpty() || localSupport2.isEmpty()) {
      return false;
    }
    // First simplex point: the Minkowski difference support along the x axis.
    Vector3 potentialNewVector = localSupport1.get(0).cpy().sub(localSupport2.get(0));
    this.points.add(potentialNewVector);

    // The next search runs from this point toward the origin.
    originDirection.set(potentialNewVector.cpy().scl(-1f));
    final ArrayList<Vector3> explored = new ArrayList<Vector3>();
    for (int p = 0; p < GJK_INTERSECT_ITERATIONS; p++) {
      explored.add(potentialNewVector);
      final ArrayList<Vector3> shapeAVertices = this.getSupportPoints(originDirection);
      final ArrayList<Vector3> shapeBVertices = hull.getSupportPoints(originDirection.cpy().scl(-1f));
      potentialNewVector = shapeAVertices.get(0).cpy().sub(shapeBVertices.get(0));
      // The new point does not pass the origin, so the hulls are separated.
      if (potentialNewVector.dot(originDirection) <= 0) {
        break;
      }
      int i = 0, j = 0;
      // An already explored point is swapped for other tied support pairs, in row order.
      while (explored.contains(potentialNewVector) && i < shapeAVertices.size() && j < shapeBVertices.size()) {
        potentialNewVector = shapeAVertices.get(i).cpy().sub(shapeBVertices.get(j));
        i++;
        if (i == shapeAVertices.size()) {
          j++;
          i = 0;
        }
      }
      // An explored point that no tied pair can replace ends the search with a true result.
      if (explored.contains(potentialNewVector) || (i == shapeAVertices.size() && j == shapeBVertices.size())) {
        return true;
      }
      this.points.add(potentialNewVector);
      // lastAdded becomes nonzero only after an intersect pass, so this returns true when the
      // simplex grows back to four points after that.
      if (lastAdded != 0 && this.points.size() == 4) {
        return true;
      }
      // This switch statement is where the real work is done. GJK is really
      // just about figuring out which simplex feature is closest to the
      // origin and using that feature to generate a new search direction.
      switch (this.points.size()) {
        // 2 points represents a line segment.
        case 2:
          // Line segment case.
          final Vector3 a = this.points.get(1).cpy();
          // a is the newest point, b the older; ao points from a to the origin.
          final Vector3 b = this.points.get(0).cpy();
          final Vector3 ab = b.cpy().sub(a);
          final Vector3 ao = a.cpy().scl(-1);

          // line segment AB
          if (ab.dot(ao) > 0) {
            originDirection.set(ab.cpy().crs(ao).crs(ab));
          } else {
            this.points.remove(b);
            originDirection.set(ao);
          }

          // Without alignment, a zero direction means the origin is on the segment and counts as
          // contact; with alignment, the search continues along z instead.
          if (!aligned) {
            intersect = originDirection.isZero();
          } else if (originDirection.isZero()) {
            originDirection.set(0, 0, 1);
          }
          break;
        // 3 points for a triangle.
        case 3:
          // Triangle case.
          final Vector3 refV1 = this.points.get(2).cpy();
          final Vector3 refV2 = this.points.get(1).cpy();
          final Vector3 rejectVMinus = this.points.get(0).cpy();
          // A non-null normal means the origin lies over the face; without alignment, the origin
          // lying exactly on the face plane counts as contact.
          final Vector3 normal = this.reduceTriangle(refV1, refV2, rejectVMinus, originDirection);

          // Check to see if the triangle intersects the origin, at the plane.
          if (normal != null && !aligned) {
            if (new Plane(normal, refV1).testPoint(Vector3.Zero) == Plane.PlaneSide.OnPlane) {
              intersect = true;
            }
          }/*if*/
          break;
        case 4:
          // Tetrahedron case.
          final Vector3 d = this.points.get(3).cpy();
          final Vector3 c = this.points.get(2).cpy();
          final Vector3 b0 = this.points.get(1).cpy();
          final Vector3 a0 = this.points.get(0).cpy();

          // Each later determinant swaps one vertex for the origin; a nonzero sign unlike A_Sign
          // means the origin lies beyond that face, so the simplex shrinks to that face and the
          // opposite vertex is dropped.
          final float A_Volume = determinant(d, c, b0, a0);
          final int A_Sign = A_Volume > 0 ? 1 : A_Volume < 0 ? -1 : 0;
          final float B_Volume = determinant(d, c, b0, Vector3.Zero);
          final int B_Sign = B_Volume > 0 ? 1 : B_Volume < 0 ? -1 : 0;

          if ((B_Sign != A_Sign) && (B_Sign != 0)) {
            this.reduceTriangle(d, c, b0, originDirection);
            this.points.remove(a0);
          } else if (B_Sign == 0 && aligned) {
            this.points.remove(a0);
          } else {
            final float C_Volume = determinant(d, c, Vector3.Zero, a0);
            final int C_Sign = C_Volume > 0 ? 1 : C_Volume < 0 ? -1 : 0;
            if ((C_Sign != A_Sign) && (C_Sign != 0)) {
              this.reduceTriangle(d, c, a0, originDirection);
              this.points.remove(b0);
            } else if (C_Sign == 0 && aligned) {
              this.points.remove(b0);
            } else {
              final float D_Volume = determinant(d, Vector3.Zero, b0, a0);
              final int D_Sign = D_Volume > 0 ? 1 : D_Volume < 0 ? -1 : 0;
              if ((D_Sign != A_Sign) && (D_Sign != 0)) {
                this.reduceTriangle(d, b0, a0, originDirection);
                this.points.remove(c);
              } else if (D_Sign == 0 && aligned) {
                this.points.remove(c);
              } else {
                final float E_Volume = determinant(Vector3.Zero, c, b0, a0);
                final int E_Sign = E_Volume > 0 ? 1 : E_Volume < 0 ? -1 : 0;
                if ((E_Sign != A_Sign) && (E_Sign != 0)) {
                  this.reduceTriangle(c, b0, a0, originDirection);
                  this.points.remove(d);
                } else if (E_Sign != 0 || !aligned) {
                  intersect = true;
                } else {
                  this.points.remove(d);
                }
              }
            }
          }
          break;
      }
      if (intersect) {
        // On contact a full tetrahedron ends the search; a smaller simplex gets a new direction so
        // it can grow to four points.
        if (this.points.size() == 4) {
          return true;
        } else if (this.points.size() == 2) {
          final Vector3 abG = this.points.get(0).cpy().sub(this.points.get(1));
          // A zero x component makes the x axis perpendicular to the segment; (0,2,3) gives
          // (1,0,0).
          if (abG.x == 0) {
            originDirection.set(1, 0, 0);
          } else if (abG.y == 0) {
            originDirection.set(0, 1, 0);
          } else if (abG.z == 0) {
            originDirection.set(0, 0, 1);
          } else {
            originDirection.set(abG.x, abG.y, -abG.z);
          }
        } else {
          final Vector3 acG = this.points.get(1).cpy().sub(this.points.get(2));
          final Vector3 abG = this.points.get(0).cpy().sub(this.points.get(2));
          // For a triangle the next direction is the face normal, taken from two edges.
          originDirection.set(abG.crs(acG));
        }/*if*/
        // Marks that contact has been seen, which enables the four-point early return.
        lastAdded = 1;
      }/*if*/
      // The contact flag is per pass; it is reset before the next pass.
      intersect = false;
    }
    // The pass limit ran out without a decision.
    return false;
  }/*end method*/

  /**
   * Computes the penetration vector between this shape and another one, starting from the current simplex
   *
   * @param sign the initial search direction
   * @param hull the other hull
   * @return the penetration vector, or null if none was found
   */
  public final Vector3 computePenetration(final Vector3 sign, final ConvexHull hull) {
    final ArrayList<Triangle> polytope = new ArrayList<Triangle>();
    final ArrayList<Triangle> removedTriangles = new ArrayList<Triangle>();
    // Starts from the simplex intersects left in points; every point added is remembered so it is
    // not added twice.
    final ArrayList<Vector3> reachedKeyPoints = new ArrayList<Vector3>(this.points);
    Vector3 closestDirection = null;
    for (int currentIteration = 0; currentIteration < GJK_PENETRATION_ITERATIONS; currentIteration++) {
      // Each pass builds faces from the current points, takes the nearest face along sign, and
      // fetches the support point along that face's normal.
      this.addTriangles(polytope, removedTriangles);
      final Plane nearestPlane = this.findNearestPlane(sign, removedTriangles, polytope);
      final ArrayList<Vector3> shapeASupport = this.getSupportPoints(nearestPlane.normal);
      final ArrayList<Vector3> shapeBSupport = hull.getSupportPoints(nearestPlane.normal.cpy().scl(-1f));
      Vector3 potentialNewVector = shapeASupport.get(0).cpy().sub(shapeBSupport.get(0));
      int i = 0, j = 0;
      // Tied support pairs are tried only while the candidate is both already reached and still
      // among the current points.
      while (reachedKeyPoints.contains(potentialNewVector) && this.points.contains(potentialNewVector) && i < shapeASupport
          .size() && j < shapeBSupport.size()) {
        potentialNewVector = shapeASupport.get(i).cpy().sub(shapeBSupport.get(j));
        i++;
        if (i == shapeASupport.size()) {
          j++;
          i = 0;
        }
      }/*end while*/
      // The support point lying on the face plane within tolerance means the face is on the
      // boundary; a normal (0,1,0) with d = −2 and a projection of 2.005 returns (0,2.5,0), the
      // extra 0.5 being a margin.
      if (Math.abs(potentialNewVector.dot(nearestPlane.normal) - Math.abs(nearestPlane.d)) < EPA_ERROR_TOLERANCE) {
        closestDirection = new Vector3(nearestPlane.normal);
        closestDirection.setLength(Math.abs(nearestPlane.d) + 0.5f);
        final Vector3 response = closestDirection;
        return response;
      } else if (!this.points.contains(potentialNewVector)) {
        if (!reachedKeyPoints.contains(potentialNewVector)) {
          this.points.add(potentialNewVector);
          reachedKeyPoints.add(potentialNewVector);
        }/*end if*/
      }/*end else if*/
    }/*end for*/
    // No boundary face was found within the pass limit.
    return null;
  }/*end method*/
}
