/*
 * Builds one MeshData per scene node from a JSON model that references geometries, vertex buffers,
 * index buffers and materials by string key. readNodeType first remaps the vertex buffer's format
 * bits into the flag layout that IndexedGeometryParser.VertexFormats expects. It then computes
 * offsets and attributes from those flags, reads the vertex floats and creates either one part or
 * one part per index buffer key. Node ids come from the required "uuid".
 */
package com.talrerel.gltf.loader;

import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.texture.TextureAtlas;

import java.util.HashMap;

public final class NamedGeometryParser extends GltfNodeLoader {
  public NamedGeometryParser(ModelLoader loader, TextureAtlas asset, JsonValue json) {
    super(loader, asset, json);
  }

  @Override
  final Node2 parseNode(JsonValue node, ModelData enclosingData) {
    Node2 data = super.parseNode(node, enclosingData);
    // "uuid" is read without a default, so a node without it throws.
    data.id = node.getString("uuid");

    return data;
  }

  @Override
  final void parseMeshes(ModelData data) {}

  @Override
  protected final void readNodeType(ModelData model, JsonValue node, Node2 data) {
    String geometryRef = node.getString("geometry");
    // The node's parentId and the mesh id are both the geometry key, which links them.
    data.parentId = geometryRef;
    JsonValue geometryNode = this.json.get("geometries").get(geometryRef);
    // Création Mesh
    MeshData meshes = new MeshData();
    meshes.id = geometryRef;
    meshes.vertices = new float[0];

    String materialRef = node.getString("material");
    String vertexBufferRef = geometryNode.getString("vertexBuffer");
    JsonValue vertexBuffers = this.json.get("vertexBuffers").get(vertexBufferRef);
    int format = vertexBuffers.getInt("format");
    // Source bits 0x10, 0x04, 0x02 and 0x01 map to position, normal, texture set 0 and texture set
    // 1. For example, format 0x16 becomes flag 0x07, which means position, normal and
    // texCoords(0).
    int templateFlag = 0;
    if ((format & 0x10) == 16) {
      templateFlag |= 0x01;
    }
    if ((format & 0x04) == 4) {
      templateFlag |= 0x02;
    }
    if ((format & 0x02) == 2) {
      templateFlag |= 0x04;
    }
    if ((format & 0x01) == 1) {
      templateFlag |= 0x08;
    }

    HashMap<String, Integer> offsets = this.computeAttributeOffsets(templateFlag, meshes);

    // Using the remapped flag keeps the attribute order at position, normal, uv0, uv1, whatever
    // the source bit order.
    meshes.attributes = IndexedGeometryParser.VertexFormats.fromFlags(templateFlag);

    this.applyDoubleSided(materialRef, model, offsets, geometryNode);

    float[] vertices = readFloats(vertexBuffers, offsets.get("uv0Index"), offsets.get("uv1Index"), offsets.get("numComponent"));

    appendFloats(vertices, meshes);

    JsonValue primitives = geometryNode.get("indexBuffers");
    if (primitives == null) {
      // Without index buffers, a single part is made, with the material key serving as both
      // material id and part id.
      createMeshPart(meshes, data, materialRef, materialRef, model, offsets.get("numComponent"));
    } else {
      meshes.parts = new InnerArray<>(primitives.size);
      data.parts = new InnerArray<>(primitives.size);
      for (int i = 0; i < primitives.size; ++i) {
        // Each entry is a key into "indexBuffers", and the same key names the part.
        String primitive = primitives.getString(i);
        JsonValue primitiveValue = this.json.get("indexBuffers").get(primitive);
        addPrimitive(meshes, data, primitiveValue, materialRef, primitive, model);
      }
    }
    model.addTexture(meshes);
  }
}
