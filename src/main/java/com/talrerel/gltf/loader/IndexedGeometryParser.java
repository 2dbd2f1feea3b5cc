/*
 * Builds one MeshData per scene node from a JSON model in which geometries, vertex buffers,
 * materials and index buffers are all referenced by integer position. For each node, readNodeType
 * looks up the node's geometry and gets attribute offsets from the vertex buffer's format flags.
 * It then reads and appends the vertex floats, and creates either one mesh part or one part per
 * index buffer before registering the mesh with the model. parseMeshes is empty, so meshes exist
 * only for nodes that are visited. VertexFormats turns the format bit flags into an ordered
 * attribute list.
 */
package com.talrerel.gltf.loader;

import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.texture.TextureAtlas;

import java.util.HashMap;

public final class IndexedGeometryParser extends GltfNodeLoader {
  public IndexedGeometryParser(ModelLoader loader, TextureAtlas asset, JsonValue json) {
    super(loader, asset, json);
  }

  @Override
  final Node2 parseNode(JsonValue node, ModelData enclosingData) {
    Node2 data = super.parseNode(node, enclosingData);
    // The node id is the JSON "name", falling back to "NoName" when that key is absent.
    data.id = node.getString("name", "NoName");

    return data;
  }

  @Override
  final void parseMeshes(ModelData data) {}

  @Override
  protected final void readNodeType(ModelData model, JsonValue node, Node2 data) {
    int geometry = node.getInt("geometry");
    int material = node.getInt("material");

    // The node's parentId and the mesh id below share the form "mesh-<geometry>", which links the
    // node to its mesh; for example, geometry 3 gives "mesh-3" for both.
    data.parentId = "mesh-" + geometry;
    JsonValue geometryNode = this.json.get("geometries").get(geometry);

    // Création Mesh
    MeshData meshes = new MeshData();
    meshes.id = "mesh-" + geometry;
    meshes.vertices = new float[0];

    int vertexBuffer = geometryNode.getInt("vertexBuffer");
    JsonValue vertexBuffers = this.json.get("vertexBuffers").get(vertexBuffer);
    int format = vertexBuffers.getInt("format");

    HashMap<String, Integer> offsets = this.computeAttributeOffsets(format, meshes);

    // Materials are named "material-<index>", the same form passed to createMeshPart and
    // addPrimitive below.
    this.applyDoubleSided("material-" + material, model, offsets, geometryNode);

    float[] vertices =
        readFloats(
            vertexBuffers,
            offsets.get("uv0Index"),
            offsets.get("uv1Index"),
            offsets.get("numComponent"));

    appendFloats(vertices, meshes);

    JsonValue primitives = geometryNode.get("indexBuffers");
    // Without "indexBuffers" the whole vertex array becomes one part named "meshpart-<material>".
    // Otherwise each entry is a position in the top-level "indexBuffers" array and yields a part
    // named "meshpart-<that position>".
    if (primitives == null) {
      createMeshPart(
              meshes, data, "material-" + material, "meshpart-" + material, model, offsets.get("numComponent"));
    } else {
      // Both part arrays are presized to the number of referenced index buffers.
      meshes.parts = new InnerArray<>(primitives.size);
      data.parts = new InnerArray<>(primitives.size);
      for (int i = 0; i < primitives.size; ++i) {
        int primitive = primitives.getInt(i);
        JsonValue primitiveValue = this.json.get("indexBuffers").get(primitive);
        addPrimitive(
                meshes, data, primitiveValue, "material-" + material, "meshpart-" + primitive, model);
      }
    }

    model.addTexture(meshes);
  }

  public static final class VertexFormats {
    /**
     * Each of the low four bits adds one attribute in a fixed order: position, normal, texture set
     * 0, then texture set 1, and higher bits are ignored. For example, flag 0x05 gives [position,
     * texCoords(0)] and flag 0 gives an empty array.
     */
    public static VertexFormat[] fromFlags(int formatFlag) {
      InnerArray<VertexFormat> attributes = new InnerArray<>();
      if ((formatFlag & 0x01) == 1) {
        attributes.add(VertexFormat.position());
      }
      if ((formatFlag & 0x02) == 2) {
        attributes.add(VertexFormat.normal());
      }
      if ((formatFlag & 0x04) == 4) {
        attributes.add(VertexFormat.texCoords(0));
      }
      if ((formatFlag & 0x08) == 8) {
        attributes.add(VertexFormat.texCoords(1));
      }
      VertexFormat[] formats = new VertexFormat[attributes.size()];
      attributes.toArray(formats);
      return formats;
    }
  }
}
