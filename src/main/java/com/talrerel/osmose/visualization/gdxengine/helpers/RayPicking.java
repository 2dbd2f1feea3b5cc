package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * Ray-to-mesh distance helpers. Meshes without a built model keep their bounding boxes in a static
 * cache keyed by mesh hashCode. This cache is never cleared.
 */
public final class RayPicking {
  private static final HashMap<Integer, BoundingBox> boundsCache = new HashMap<Integer, BoundingBox>();

  /**
   * Renvoie vrai si `plane` est intersectée par une ligne partant de la caméra dans sa direction.
   */
  public static boolean intersectCameraPlane(final PerspectiveCamera camera, final Plane plane,
                                             final Vector3 intersection) {
    final Vector3 v1 = camera.position.cpy();
    // The segment length is the squared distance from the camera to the origin. A plane farther
    // away than that is reported as not intersected.
    final Vector3 v2 = v1.cpy().add(camera.direction.cpy().scl(v1.len2()));
    return Intersector.intersectSegmentPlane(v1, v2, plane, intersection);
  }

  /**
   * Ray/triangle test using the Möller–Trumbore method. It returns the distance along the
   * direction, or 0 when the ray misses or runs parallel to the triangle. Callers treat any value
   * ≤ 0 as a miss, so hits behind the origin are ignored.
   */
  private static float intersectTriangle(final Vector3 origin, final Vector3 direction, final Vector3 vertice1,
                                         final Vector3 vertice2, final Vector3 vertice3, final Vector3 intersection) {
    final Vector3 edge1 = new Vector3(vertice2);
    edge1.sub(vertice1);
    final Vector3 edge2 = new Vector3(vertice3);
    edge2.sub(vertice1);
    final Vector3 P = new Vector3(direction);
    P.crs(edge2);
    final float det = edge1.dot(P);
    // Si le déterminant est nul, le ray se trouve dans le plan du triangle.
    if (det == 0.f) {
      return 0f;
    }
    final float invdet = 1 / det;
    final Vector3 T = new Vector3(origin);
    T.sub(vertice1);
    float u = T.dot(P) * invdet;
    if (u < 0f || u > 1f) {
      return 0f;
    }
    final Vector3 Q = new Vector3(T);
    Q.crs(edge1);
    float v = direction.dot(Q) * invdet;
    // The barycentric coordinates u and v must both be ≥ 0 with u + v ≤ 1, meaning the point lies
    // inside the triangle.
    if (!(v >= 0f && u + v <= 1f)) {
      return 0f;
    }

    if (intersection == null) {
      return edge2.dot(Q) * invdet;
    }
    else {
      final float distance = edge2.dot(Q) * invdet;
      // Q is reused as scratch space here, since its cross-product value is no longer needed.
      intersection.set(origin).add(Q.set(direction).setLength(distance));
      return distance;
    }
  }

  /**
   * Returns the first positive hit in part order, then child order, not the nearest hit. It
   * returns -1 if nothing is hit. Use rayHitNodeAt when the nearest hit is needed.
   */
  private static float rayHitNode(final BuiltModel builtModel, final Node node, final Vector3 origin,
                                  final Vector3 direction) {
    // Transformation inverse de la matrice globale du Node: appliquée au vecteur d'origine, elle ramène le coordonnées
    // dans l'espace du Node.
    final Matrix4 worldTransform = new Matrix4(node.globalTransform);
    worldTransform.inv();

    final Vector3 localOrigin = new Vector3(origin);
    final Vector3 localDirection = new Vector3(direction);

    localOrigin.mul(worldTransform);
    // We don't want to apply perspective, just rotation to the direction vector.
    localDirection.unrotate(node.globalTransform);
    // The direction is normalized so the returned distance is in the node's local units.
    localDirection.nor();
    final Ray localRay = new Ray(localOrigin, localDirection);

    // Dans la matrice globale, les vertices sont d'abord groupées en Node.parts.
    // MeshPart : segment limité de l'array de vertices d'un maillage.
    for (int partRank = 0; partRank < node.parts.size; partRank++) {
      final NodePart part = node.parts.get(partRank);
      final MeshPart meshPart = part.meshPart;
      final FloatBuffer vertices = meshPart.mesh.getVerticesBuffer();
      final ShortBuffer indices = meshPart.mesh.getIndicesBuffer();
      final VertexAttribute positionAttribute = meshPart.mesh.getVertexAttribute(Usage.Position);
      // Buffer offsets are counted in floats, while attribute offsets and vertex sizes are in
      // bytes. At 4 bytes per float, a 32-byte vertex is 8 floats.
      final int offset = positionAttribute.offset / 4;
      final int vertexSize = meshPart.mesh.getVertexSize() / 4;
      final int partSize = meshPart.size;
      final int partOffset = meshPart.offset;

      // Shadow material parts are skipped, so shadows are never picked.
      if (part.material.id.equals("Material__Shadow")) {
        continue;
      }

      if (positionAttribute.numComponents != 3) {
        // Les positions doivent avoir 3 composantes.
        throw new GdxRuntimeException("Need regular triangles");
      }

      // Intersect boundingbox first.
      final int meshHashcode = meshPart.mesh.hashCode();
      BoundingBox boundingBox;
      if (builtModel != null) {
        boundingBox = builtModel.getBoundingBox(meshHashcode);
      }
      else {
        boundingBox = RayPicking.boundsCache.get(meshHashcode);
      }

      if (boundingBox == null) {
        boundingBox = meshPart.mesh.calculateBoundingBox();
        RayPicking.boundsCache.put(meshHashcode, boundingBox);

        Gdx.app.log("Ray Test performance warning",
                    "No pre-calculated bbox for mesh " + meshPart.mesh.hashCode());
      }

      // The cheap bounding-box test comes first, so triangles are scanned only when the ray
      // reaches the box.
      if (Intersector.intersectRayBoundsFast(localRay, boundingBox)) {
        // Itérer sur chacune des faces du partMesh.
        /*
         * Chaque triangle renvoie 3 indices qui spécifient ses 3 extrémités. Le but est d'itérer sur
         * chacun d'entre-eux pour arriver aux coordonnées XYZ.
         */
        final Vector3 vertice1 = new Vector3(), vertice2 = new Vector3(), vertice3 = new Vector3();
        // meshPart.size counts indices, and every 3 consecutive indices form one triangle.
        for (int i = 0; i < partSize; i += 3) {
          final int index = partOffset + i;
          final int v1 = offset + (indices.get(index) & 0xFFFF) * vertexSize;
          final int v2 = offset + (indices.get(index + 1) & 0xFFFF) * vertexSize;
          final int v3 = offset + (indices.get(index + 2) & 0xFFFF) * vertexSize;

          vertice1.set(vertices.get(v1), vertices.get(v1 + 1), vertices.get(v1 + 2));
          vertice2.set(vertices.get(v2), vertices.get(v2 + 1), vertices.get(v2 + 2));
          vertice3.set(vertices.get(v3), vertices.get(v3 + 1), vertices.get(v3 + 2));

          final float distance = RayPicking.intersectTriangle(localOrigin, localDirection, vertice1, vertice2,
                                                              vertice3, null);
          if (distance > 0f) {
            return distance;
          }
        }
      }
    }
    // Poursuivre la récursion à travers les fils du Node.
    for (final Node child : node.getChildren()) {
      // The children receive the model-space ray, since their global transforms already include this node's.
      final float distance = rayHitNode(builtModel, child, origin, direction);
      if (distance > 0f) {
        return distance;
      }
    }
    return -1f;
  }

  /**
   * Renvoie la distance entre origine du ray et une modelInstance en 3D.
   */
  public static float getRayDistance(final ModelInstance modelInstance, final Ray ray) {
    GdxBuiltModel builtModel;
    try {
      // Only a SceneModelInstance carries precomputed bounds. Any other instance falls back to the
      // static cache.
      builtModel = ((SceneModelInstance) modelInstance).modelData;
    }
    catch (final ClassCastException e) {
      // Pas de boîtes englobantes précalculées pour ce modèle.
      builtModel = null;
    }
    final Vector3 origin = ray.origin.cpy();
    final Vector3 direction = ray.direction.cpy();

    final Matrix4 worldTransform = new Matrix4(modelInstance.transform);
    worldTransform.inv();
    origin.mul(worldTransform);
    // The direction is not normalized here. rayHitNode normalizes it for each node.
    direction.unrotate(modelInstance.transform);

    float distance;

    for (final Node node : modelInstance.nodes) {
      distance = rayHitNode(builtModel, node, origin, direction);
      if (distance > 0) { return distance; }
    }

    return -1;
  }

  /**
   * Returns the nearest hit distance, or -1 on a miss. On a hit, it writes the world-space hit
   * point into hitPoint. On a miss, hitPoint is left unchanged.
   */
  public static float getHitDistance(final ModelInstance modelInstance, final Ray ray, final Vector3 hitPoint) {
    BuiltModel builtModel;
    try {
      // If modelInstance.model is not a BuiltModel, the cast fails and the static bounds cache is
      // used instead.
      builtModel = (BuiltModel) modelInstance.model;
    }
    catch (final ClassCastException e) {
      // Pas de boîtes englobantes précalculées pour ce modèle.
      builtModel = null;
    }
    final Vector3 origin = ray.origin.cpy();
    final Vector3 direction = ray.direction.cpy();

    final Matrix4 worldTransform = new Matrix4(modelInstance.transform);
    worldTransform.inv();
    origin.mul(worldTransform);
    direction.unrotate(modelInstance.transform);

    float distance, bufferDistance = Float.POSITIVE_INFINITY;
    final Vector3 buffer = new Vector3();

    for (final Node node : modelInstance.nodes) {
      distance = rayHitNodeAt(builtModel, node, origin, direction, buffer);
      if (distance > 0f) {
        if (distance < bufferDistance) {
          bufferDistance = distance;
          hitPoint.set(buffer);
        }
      }
    }
    if (Float.isInfinite(bufferDistance)) { return -1f; }
    // The hit point is converted from model space back to world space.
    hitPoint.mul(modelInstance.transform);
    return bufferDistance;
  }

  private static float rayHitNodeAt(final BuiltModel builtModel, final Node node, final Vector3 origin,
                                    final Vector3 direction, final Vector3 returned) {
    final Matrix4 worldTransform = new Matrix4(node.globalTransform);
    worldTransform.inv();

    final Vector3 localOrigin = new Vector3(origin);
    final Vector3 localDirection = new Vector3(direction);

    localOrigin.mul(worldTransform);
    // We don't want to apply perspective, just rotation to the direction vector.
    localDirection.unrotate(node.globalTransform);
    localDirection.nor();
    final Ray localRay = new Ray(localOrigin, localDirection);

    final Vector3 buffer = new Vector3();
    float distance, bufferDistance = Float.POSITIVE_INFINITY;

    // Dans la matrice globale, les vertices sont d'abord groupées en Node.parts.
    // MeshPart : segment limité de l'array de vertices d'un maillage.
    for (int partRank = 0; partRank < node.parts.size; partRank++) {
      final NodePart part = node.parts.get(partRank);
      final MeshPart meshPart = part.meshPart;
      final FloatBuffer vertices = meshPart.mesh.getVerticesBuffer();
      final ShortBuffer indices = meshPart.mesh.getIndicesBuffer();
      final VertexAttribute positionAttribute = meshPart.mesh.getVertexAttribute(Usage.Position);
      final int offset = positionAttribute.offset / 4;
      final int vertexSize = meshPart.mesh.getVertexSize() / 4;
      final int partSize = meshPart.size;
      final int partOffset = meshPart.offset;

      if (part.material.id.equals("Material__Shadow")) {
        continue;
      }

      if (positionAttribute.numComponents != 3) {
        // Les positions doivent avoir 3 composantes.
        throw new GdxRuntimeException("Need regular triangles");
      }

      // Intersect boundingbox first.
      final int meshHashcode = meshPart.mesh.hashCode();
      BoundingBox boundingBox;
      if (builtModel != null) {
        boundingBox = builtModel.getBoundingBox(meshHashcode);
      }
      else {
        boundingBox = RayPicking.boundsCache.get(meshHashcode);
      }

      if (boundingBox == null) {
        boundingBox = meshPart.mesh.calculateBoundingBox();
        RayPicking.boundsCache.put(meshHashcode, boundingBox);

        Gdx.app.log("Ray Test performance warning",
                    "No pre-calculated bbox for mesh " + meshPart.mesh.hashCode());
      }

      if (Intersector.intersectRayBoundsFast(localRay, boundingBox)) {
        // Itérer sur chacune des faces du partMesh.
        /*
         * Chaque triangle renvoie 3 indices qui spécifient ses 3 extrémités. Le but est d'itérer sur
         * chacun d'entre-eux pour arriver aux coordonnées XYZ.
         */
        final Vector3 vertice1 = new Vector3(), vertice2 = new Vector3(), vertice3 = new Vector3();
        for (int i = 0; i < partSize; i += 3) {
          final int index = partOffset + i;
          final int v1 = offset + (indices.get(index) & 0xFFFF) * vertexSize;
          final int v2 = offset + (indices.get(index + 1) & 0xFFFF) * vertexSize;
          final int v3 = offset + (indices.get(index + 2) & 0xFFFF) * vertexSize;

          vertice1.set(vertices.get(v1), vertices.get(v1 + 1), vertices.get(v1 + 2));
          vertice2.set(vertices.get(v2), vertices.get(v2 + 1), vertices.get(v2 + 2));
          vertice3.set(vertices.get(v3), vertices.get(v3 + 1), vertices.get(v3 + 2));

          distance = RayPicking.intersectTriangle(localOrigin, localDirection, vertice1, vertice2, vertice3, buffer);
          if (distance > 0f) {
            if (distance < bufferDistance) {
              bufferDistance = distance;
              returned.set(buffer);
            }
          }
        }
      }
    }
    // Poursuivre la récursion à travers les fils du Node.
    for (final Node child : node.getChildren()) {
      distance = rayHitNodeAt(builtModel, child, origin, direction, buffer);
      if (distance > 0f) {
        if (distance < bufferDistance) {
          bufferDistance = distance;
          returned.set(buffer).mul(worldTransform);
        }
      }
    }
    // Back to coordinates.
    if (Float.isInfinite(bufferDistance)) { return -1f; }
    // worldTransform holds the inverse, so inverting it again gives node.globalTransform. This
    // takes the hit point out of node space.
    returned.mul(worldTransform.inv());
    return bufferDistance;
  }
}
