/*
 * Fills a ModelData from a JSON model document in three fixed steps. First comes the loader's own
 * pass over the document, then each mesh with its vertex layout, vertices and indexed parts, then
 * each top-level node with its subtree. Missing optional sections, such as meshes, nodes, node
 * transforms, parts, bones and children, are skipped or get defaults, while missing required keys
 * make require throw. Attribute names and primitive types are mapped to engine constants by
 * helpers that throw ModelException on anything unknown.
 */
package com.talrerel.gltf.loader;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Matrix4;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.math.matrix.Matrix42;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.texture.TextureBase;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;

/**
 * Reads a G3DJ document: its materials through the loader, then its meshes and its node tree.
 */
public final class JsonModelParser extends ModelParser<TextureBase, JsonValue> {
  public JsonModelParser(ModelLoader loader, TextureBase asset, JsonValue json) {
    super(loader, asset, json);
  }

  @Override
  public final void parse(ModelData model) {
    // The loader's pass runs first, before any mesh or node is added to the model.
    loader.parse(model, json, asset);
    parseMeshes(model);
    parseScene(model);
  }

  @Override
  final void parseMeshes(ModelData model) {
    final JsonValue meshes = json.get("meshes");
    if (meshes == null) return;
    int i = 0;
    // i advances with each mesh, so a third mesh with no id is named "mesh2".
    for (JsonValue jsonMesh = meshes.child; jsonMesh != null; jsonMesh = jsonMesh.next, i++) {
      final MeshData mesh = new MeshData();
      mesh.id = jsonMesh.getString("id", "mesh" + i);
      // Names are mapped in their listed order, so attributes[j] describes the j-th name; an
      // unknown name throws from parseAttribute.
      final String[] names = jsonMesh.require("attributes").asStringArray();
      mesh.attributes = new VertexFormat[names.length];
      for (int j = 0; j < names.length; j++) mesh.attributes[j] = parseAttribute(names[j]);
      mesh.vertices = jsonMesh.require("vertices").asFloatArray();
      mesh.parts = new InnerArray<>();
      for (JsonValue jsonPart = jsonMesh.require("parts").child; jsonPart != null; jsonPart = jsonPart.next) {
        final MeshData.MeshPart2 part = new MeshData.MeshPart2();
        part.id = jsonPart.require("id").asString();
        // A part with no type is read as TRIANGLES.
        part.primitiveType = parsePrimitiveType(jsonPart.getString("type", "TRIANGLES"));
        part.indices = jsonPart.require("indices").asShortArray();
        mesh.parts.add(part);
      }
      model.addTexture(mesh);
    }
  }

  @Override
  final void parseScene(ModelData model) {
    final JsonValue nodes = json.get("nodes");
    if (nodes == null) return;
    for (JsonValue jsonNode = nodes.child; jsonNode != null; jsonNode = jsonNode.next) {
      // Only top-level nodes are added here; their children are attached inside parseNode.
      model.addNode(parseNode(jsonNode));
    }
  }

  /** Node parts keep the material in meshId and the mesh part in materialId, as GdxModelBuilder reads them. */
  private static Node2 parseNode(JsonValue jsonNode) {
    final Node2 node = new Node2();
    node.id = jsonNode.require("id").asString();
    // A missing translation becomes (0,0,0) and a missing scale becomes (1,1,1).
    node.translation = parseVector(jsonNode.get("translation"), 0f);
    node.scale = parseVector(jsonNode.get("scale"), 1f);
    node.rotation = parseRotation(jsonNode.get("rotation"));
    final JsonValue parts = jsonNode.get("parts");
    if (parts != null) {
      node.parts = new InnerArray<>();
      for (JsonValue jsonPart = parts.child; jsonPart != null; jsonPart = jsonPart.next) {
        final Node2.NodePart2 part = new Node2.NodePart2();
        part.materialId = jsonPart.require("meshpartid").asString();
        part.meshId = jsonPart.require("materialid").asString();
        final JsonValue bones = jsonPart.get("bones");
        if (bones != null) {
          part.bones = new HashMap<>();
          for (JsonValue bone = bones.child; bone != null; bone = bone.next) {
            final Vector32 t = parseVector(bone.get("translation"), 0f);
            final Vector32 s = parseVector(bone.get("scale"), 1f);
            final Quaternion2 r = parseRotation(bone.get("rotation"));
            // This Matrix4.set overload takes the translation, then quaternion x, y, z, w, then
            // the scale. Passing r.w, r.x, r.y, r.z restores the JSON's x, y, z, w order. Bones
            // are keyed by node id, so when an id repeats the last entry is kept.
            part.bones.put(bone.require("node").asString(), new Matrix42().set(
                new Matrix4().set(t.x, t.y, t.z, r.w, r.x, r.y, r.z, s.x, s.y, s.z).val));
          }
        }
        node.parts.add(part);
      }
    }
    final JsonValue children = jsonNode.get("children");
    if (children != null) {
      node.children = new InnerArray<>();
      for (JsonValue child = children.child; child != null; child = child.next) {
        // The recursion follows the child tree, so its depth equals the depth of the node tree.
        node.children.add(parseNode(child));
      }
    }
    return node;
  }

  private static Vector32 parseVector(JsonValue value, float fill) {
    return value == null ? new Vector32(fill, fill, fill)
        : new Vector32(value.getFloat(0), value.getFloat(1), value.getFloat(2));
  }

  /** G3DJ stores x, y, z, w, which Quaternion2 holds in its w, x, y, z slots. */
  private static Quaternion2 parseRotation(JsonValue value) {
    return value == null ? new Quaternion2()
        : new Quaternion2(value.getFloat(0), value.getFloat(1), value.getFloat(2), value.getFloat(3));
  }

  private static VertexFormat parseAttribute(String name) {
    if (name.equals("POSITION")) return VertexFormat.position();
    if (name.equals("NORMAL")) return VertexFormat.normal();
    if (name.equals("COLOR")) return VertexFormat.colorUnpacked();
    if (name.equals("COLORPACKED")) return VertexFormat.color();
    if (name.equals("TANGENT")) return VertexFormat.tangent();
    if (name.equals("BINORMAL")) return VertexFormat.bitangent();
    // substring(8) drops "TEXCOORD", so "TEXCOORD1" gives UV set 1.
    if (name.startsWith("TEXCOORD")) return VertexFormat.texCoords(Integer.parseInt(name.substring(8)));
    if (name.startsWith("BLENDWEIGHT")) {
      // Likewise substring(11) drops "BLENDWEIGHT", so "BLENDWEIGHT2" passes 2 as the last
      // argument.
      return new VertexFormat(VertexAttributes.Usage.BoneWeight, 2, Integer.parseInt(name.substring(11)));
    }
    throw new ModelException("JsonModelParser", "Unknown vertex attribute : " + name);
  }

  private static int parsePrimitiveType(String type) {
    // Names must match exactly, so a lower-case "triangles" reaches the default and throws.
    switch (type) {
      case "TRIANGLES": return MeshData.MeshPart2.PrimitiveType.TRIANGLES;
      case "LINES": return MeshData.MeshPart2.PrimitiveType.LINES;
      case "POINTS": return MeshData.MeshPart2.PrimitiveType.POINTS;
      case "TRIANGLE_STRIP": return MeshData.MeshPart2.PrimitiveType.TRIANGLE_STRIP;
      case "LINE_STRIP": return MeshData.MeshPart2.PrimitiveType.LINE_STRIP;
      default: throw new ModelException("JsonModelParser", "Unknown primitive type : " + type);
    }
  }
}
