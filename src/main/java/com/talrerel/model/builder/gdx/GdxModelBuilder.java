/*
 * Turns a ModelData into a GdxBuiltModel whose libGDX Model holds meshes, mesh parts, materials
 * and a node tree. build runs in a fixed order. First, each MeshData becomes a Mesh whose parts
 * are packed into one shared index buffer. Then MaterialAttributes fills the materials, and
 * buildNode builds the nodes recursively, linking parts to materials and gathering bone maps. Bone
 * bind transforms, node transforms, per-material UV scales and mesh bounds follow, because each
 * step needs the ones before it. The three id maps are shared between build and buildNode and are
 * cleared at the start of each build.
 */
package com.talrerel.model.builder.gdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.math.matrix.Matrix42;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.ModelBuilder;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.texture.target.TextureTargetFactory;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts ModelData into libGDX model objects.
 */
public final class GdxModelBuilder implements ModelBuilder<GdxBuiltModel> {
  /** Pairs a built MeshPart with the data it was built from. */
  private static final class MeshPartEntry {
    /**
     * Kept beside the built part so that the UV scale of its data can still be read when materials
     * are matched to parts at the end of build.
     */
    public MeshPart meshPart;
    public MeshData.MeshPart2 partData;

    public MeshPartEntry(final MeshPart mp, final MeshData.MeshPart2 md) {
      meshPart = mp;
      partData = md;
    }
  }

  /**
   * Keyed by mesh part id, filled while meshes are built and read by buildNode and by the UV-scale
   * pass.
   */
  private final HashMap<String, MeshPartEntry> meshPartsById = new HashMap<>();
  /**
   * Keyed by material id, which is the first entry of the material's names list.
   */
  private final HashMap<String, Material> materialsById = new HashMap<>();

  /**
   * Maps a mesh part id to the material id it was paired with in a node part; if a part appears in
   * several node parts, the last pairing overwrites the earlier ones.
   */
  private final HashMap<String, String> meshPartMaterialIds = new HashMap<>();

  /**
   * Builds one Node and, recursively, its children; every NodePart that carries bone data is added
   * to boneTransformsByPart so build can resolve bone nodes once the whole tree exists.
   */
  private Node buildNode(
    final Node2 nodeData,
    final ObjectMap<NodePart, HashMap<String, Matrix42>> boneTransformsByPart
  ) {
    final Quaternion2 q = nodeData.rotation;
    final Node node = new Node();
    node.id = nodeData.id;
    // An absent translation or scale leaves the Node's own default value in place.
    if (nodeData.translation != null) node.translation.set(nodeData.translation.toArray());
    if (q != null) node.rotation.set(q.w, q.x, q.y, q.z);
    if (nodeData.scale != null) node.scale.set(nodeData.scale.toArray());
    if (nodeData.parts != null) {
      final Iterator<?> partIterator = nodeData.parts.iterator();
      while (partIterator.hasNext()) {
        final Node2.NodePart2 nodePart = (Node2.NodePart2) partIterator.next();
        final MeshPart meshPart = nodePart.materialId != null ? meshPartsById.get(nodePart.materialId).meshPart : null;
        final Material material = nodePart.meshId != null ? materialsById.get(nodePart.meshId) : null;

        // A node part that cannot be resolved to both a mesh part and a material aborts the whole
        // build with GdxRuntimeException.
        if (meshPart == null || material == null) {
          throw new GdxRuntimeException("Invalid node : " + node.id);
        }
        if (meshPart != null && material != null) {
          final NodePart part = new NodePart();
          part.meshPart = meshPart;
          part.material = material;
          node.parts.add(part);
          meshPartMaterialIds.put(meshPart.id, material.id);

          // Bone names can't be turned into Nodes yet because other nodes may not be built, so the
          // raw map is stored for build to resolve later.
          if (nodePart.bones != null) {
            boneTransformsByPart.put(part, nodePart.bones);
          }
        }
      }
    }

    // Children share the same bone map, so bones from every depth end up in one collection.
    if (nodeData.children != null) {
      final Iterator<?> childIterator = nodeData.children.iterator();
      while (childIterator.hasNext()) {
        node.addChild(this.buildNode((Node2) childIterator.next(), boneTransformsByPart));
      }
    }
    return node;
  }

  /**
   * Maps each VertexFormat by its usage to the matching standard libGDX attribute, keeping array
   * order; BoneWeight and TextureCoordinates pass the format's index on as the unit, so two
   * texture sets with index 0 and 1 become TexCoords 0 and 1.
   */
  private static VertexAttribute[] toVertexAttributes(final VertexFormat[] vertexFormat) {
    final VertexAttribute[] attributes = new VertexAttribute[vertexFormat.length];
    for (int i = 0; i < vertexFormat.length; i++) {
      switch (vertexFormat[i].usage) {
        case VertexAttributes.Usage.Position:
          attributes[i] = VertexAttribute.Position();
          break;
        case VertexAttributes.Usage.BiNormal:
          attributes[i] = VertexAttribute.Binormal();
          break;
        case VertexAttributes.Usage.BoneWeight:
          attributes[i] = VertexAttribute.BoneWeight(vertexFormat[i].index);
          break;
        case VertexAttributes.Usage.ColorPacked:
          attributes[i] = VertexAttribute.ColorPacked();
          break;
        case VertexAttributes.Usage.ColorUnpacked:
          attributes[i] = VertexAttribute.ColorUnpacked();
          break;
        case VertexAttributes.Usage.Normal:
          attributes[i] = VertexAttribute.Normal();
          break;
        case VertexAttributes.Usage.Tangent:
          attributes[i] = VertexAttribute.Tangent();
          break;
        case VertexAttributes.Usage.TextureCoordinates:
          attributes[i] = VertexAttribute.TexCoords(vertexFormat[i].index);
          break;
      }
    }
    return attributes;
  }

  @Override
  public final BuiltModel build(final ModelData modelData, final TextureTargetFactory textureTargetFactory) {
    // The builder keeps these maps between calls, so stale ids from an earlier model are dropped
    // here.
    meshPartsById.clear();
    materialsById.clear();
    meshPartMaterialIds.clear();
    // The constructor computes bounds on a still empty Model, so they are computed again at the
    // end; the animated flag is true only when the second version entry equals 255.
    final GdxBuiltModel builtModel = new GdxBuiltModel(
      new Model(),
      modelData.id,
      modelData.version[1] == 255
    );

    // Each MeshData in modelData.textures becomes one Mesh.
    for (final MeshData meshData : modelData.textures) {
      final VertexAttributes vertexAttributes = new VertexAttributes(toVertexAttributes(meshData.attributes));
      // vertexSize is in bytes and every component is a 4-byte float, so the divisor is floats per
      // vertex: with position, normal and one texture set that is 32 bytes or 8 floats, so an
      // array of 800 floats gives 100 vertices.
      final int numVertices = meshData.vertices.length / (vertexAttributes.vertexSize / 4);
      // The index buffer is sized to the sum of all parts' indices, since every part of this mesh
      // shares it.
      int numIndices = 0;
      final Iterator<?> sizeIterator = meshData.parts.iterator();
      while (sizeIterator.hasNext()) {
        numIndices += ((MeshData.MeshPart2) sizeIterator.next()).indices.length;
      }

      final Mesh mesh = new Mesh(true, numVertices, numIndices, vertexAttributes);
      builtModel.model.meshes.add(mesh);
      // Registering the mesh lets Model.dispose release it together with the model.
      builtModel.model.manageDisposable(mesh);
      BufferUtils.copy(meshData.vertices, mesh.getVerticesBuffer(), meshData.vertices.length, 0);
      ((Buffer) mesh.getIndicesBuffer()).clear();

      // Running start of each part in the shared index buffer: parts with 6 and 12 indices get
      // offsets 0 and 6, ending at 18, which equals numIndices.
      int offset = 0;

      final Iterator<?> partIterator = meshData.parts.iterator();
      while (partIterator.hasNext()) {
        final MeshData.MeshPart2 meshPartData = (MeshData.MeshPart2) partIterator.next();
        final ScaledMeshPart meshPart = new ScaledMeshPart();
        meshPart.id = meshPartData.id;

        // Primitive types without a case keep 0.
        int primitiveType = 0;
        int tmp = meshPartData.primitiveType;
        switch (tmp) {
          case MeshData.MeshPart2.PrimitiveType.LINE_STRIP:
            primitiveType = GL20.GL_LINE_STRIP;
            break;
          case MeshData.MeshPart2.PrimitiveType.LINES:
            primitiveType = GL20.GL_LINES;
            break;
          case MeshData.MeshPart2.PrimitiveType.TRIANGLES:
            primitiveType = GL20.GL_TRIANGLES;
            break;
          case MeshData.MeshPart2.PrimitiveType.LINE_LOOP:
            primitiveType = GL20.GL_LINE_LOOP;
            break;
          case MeshData.MeshPart2.PrimitiveType.TRIANGLE_STRIP:
            primitiveType = GL20.GL_TRIANGLE_STRIP;
            break;
          case MeshData.MeshPart2.PrimitiveType.TRIANGLE_FAN:
            primitiveType = GL20.GL_TRIANGLE_FAN;
            break;
        }
        meshPart.primitiveType = primitiveType;
        meshPart.offset = offset;
        meshPart.size = meshPartData.indices.length;
        meshPart.mesh = mesh;
        // Without a uvScale the part keeps the ScaledMeshPart default of 1 on both axes.
        if (meshPartData.uvScale != null) {
          meshPart.uScale = meshPartData.uvScale.x;
          meshPart.vScale = meshPartData.uvScale.y;
        }
        // A relative put advances the buffer position, so parts are written back to back in the
        // same order their offsets were assigned.
        mesh.getIndicesBuffer().put(meshPartData.indices);
        offset += meshPart.size;

        builtModel.model.meshParts.add(meshPart);
        meshPartsById.put(meshPart.id, new MeshPartEntry(meshPart, meshPartData));

      }
      ((Buffer) mesh.getIndicesBuffer()).position(0);
      // The index buffer must be complete and rewound before update reads it to compute each
      // part's bounds; this loop covers every part in the model, including the parts of meshes
      // built earlier.
      for (final MeshPart part : builtModel.model.meshParts) part.update();
    }

    for (final Material2 materialData : modelData.materials) {
      final Material material = new Material();
      // A material with an empty names list fails here.
      material.id = materialData.names.get(0);

      // Every material is tagged with VERSION_1 whatever the model data holds.
      final int modelVersion = MaterialModel.ModelVersion.VERSION_1.getVersion();
      MaterialAttributes.applyMaterial(materialData, textureTargetFactory, material, modelVersion);

      builtModel.model.materials.add(material);
      materialsById.put(material.id, material);
    }

    final Iterable<Node2> nodes = modelData.nodes;

    // Build hierarchy
    final ObjectMap<NodePart, HashMap<String, Matrix42>> boneTransformsByPart = new ObjectMap<>();
    boneTransformsByPart.clear();
    // Only top-level nodes go into model.nodes; their children hang under them.
    for (final Node2 nodeData : nodes) {
      final Node node = this.buildNode(nodeData, boneTransformsByPart);
      builtModel.model.nodes.add(node);
    }

    // Set bone transforms
    for (final ObjectMap.Entry<NodePart, HashMap<String, Matrix42>> e : boneTransformsByPart) {
      // Created on first use and then cleared, so each part holds only the bones from its own node
      // data.
      if (e.key.invBoneBindTransforms == null) {
        e.key.invBoneBindTransforms = new ArrayMap<>(Node.class, Matrix4.class);
      }
      e.key.invBoneBindTransforms.clear();
      for (Map.Entry<String, Matrix42> entry : e.value.entrySet()) {
        // getNode looks the bone up by id across the whole hierarchy, and the stored matrix is
        // inverted to give the inverse bind transform.
        e.key.invBoneBindTransforms.put(
          builtModel.model.getNode(entry.getKey()),
          new Matrix4(entry.getValue().values).inv()
        );
      }
    }

    // Global transforms of every node must be ready before the bone transforms, which are derived
    // from them, so these two passes can't be merged or swapped.
    for (final Node node : builtModel.model.nodes) {
      node.calculateTransforms(true);
    }

    for (final Node node : builtModel.model.nodes) {
      node.calculateBoneTransforms(true);
    }

    // store texture UV scales in builtModel
    for (final Map.Entry<String, String> entry : meshPartMaterialIds.entrySet()) {
      // When several mesh parts share a material, the entry the HashMap yields last sets that
      // material's scale, so the result depends on iteration order.
      final String materialName = entry.getValue();
      final String meshPartName = entry.getKey();
      final MeshPartEntry meshPartEntry = meshPartsById.get(meshPartName);

      final MeshData.MeshPart2 meshPartData = meshPartEntry.partData;
      // A part without a uvScale adds no entry, so getMaterialInfo returns null for that material
      // unless another part with the same material sets one.
      if (meshPartData != null && meshPartData.uvScale != null) {
        final Vector2 uvScale = meshPartData.uvScale;
        builtModel.textureInfoByName.put(materialName, uvScale);
      }
    }
    // Meshes now exist, so this pass fills in the bounds the constructor could not; a mesh whose
    // box calculation throws GdxRuntimeException gets no entry.
    builtModel.computeBounds();

    return builtModel;
  }
}
