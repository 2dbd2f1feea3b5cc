/*
 * Parses a JSON model whose header sets a length unit and an up axis, whose binaries hold index
 * and vertex data, and whose nodes are "Node3D" transforms or mesh nodes. parse reads the header
 * into unitScale and up, and stores the binary uris as asset keys. It then runs parseMeshes, which
 * builds every MeshData grouped by node position in meshesByNode, and finally delegates to the
 * base parse. parseScene reads meshesByNode and up, so the mesh pass has to come first. It walks
 * the tree from "root", attaches the prebuilt meshes and rotates the root so the file's up axis
 * lands on Y. unitScale and up are set only when a header is present.
 */
package com.talrerel.gltf.loader;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.assets.loader.JsonMaterialLoader;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.texture.TextureAtlas;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Model3dxParser extends GltfNodeLoader {
  /**
   * Holds the header's up axis as one of the X, Y or Z unit vectors, which parseScene uses to
   * build the axis correction.
   */
  private Vector32 up;
  /**
   * Unit code picked from the header; parseNode switches on it to scale node translations.
   */
  private int unitScale;
  /**
   * Meshes of each "Mesh3D" node, keyed by that node's position in the "nodes" array, which is
   * also how parent nodes list their children.
   */
  private final Map<Integer, InnerArray<MeshData>> meshesByNode = new HashMap<>();

  public Model3dxParser(ModelLoader loader, TextureAtlas asset, JsonValue json) {
    super(loader, asset, json);
  }

  @Override
  protected final void readNodeType(ModelData model, JsonValue node, Node2 data) {}

  @Override
  public final void parse(ModelData model) {
    JsonValue header = this.json.get("header");
    if (header != null) {
      // The version defaults to 0 when the header omits it.
      model.setVersion(header.getShort("version", (short) 0), (short) 0);
      String unit = header.getString("unit", "mm");
      int unitFactor;
      // "mm" is the default unit, and "m" and "inch" select the other two codes. parseNode later
      // scales by 1 for mm, 1000 for m and 25.4 for inch; any other unit string throws
      // ModelException.
      switch (unit) {
        case "mm": unitFactor = JsonMaterialLoader.MaterialMode.MODE_PLAIN; break;
        case "m":
          {
            unitFactor = JsonMaterialLoader.MaterialMode.MODE_REFLECTIVE;
            break;
          }
        case "inch":
          {
            unitFactor = JsonMaterialLoader.MaterialMode.MODE_SHADOWED;
            break;
          }
        default:
          throw new ModelException(
              "Model Parser 3DX", "Unknown model unit : \"" + header.getString("unit") + "\"");
      }
      this.unitScale = unitFactor;
      Vector32 up = new Vector32((byte) 0);
      // The up axis defaults to "Z" and must be exactly "X", "Y" or "Z".
      String upAxAxis = header.getString("upAxis", "Z");

        switch (upAxAxis) {
          case "X": up.set(Vector32.X);  break;
          case "Y": up.set(Vector32.Y); break;
          case "Z":
            {
              up.set(Vector32.Z);
              break;
            }
          default:
            throw new ModelException(
                "Model Parser 3DX",
                "Unknown Up vector type in header \"" + header.getString("upAxis") + "\"");
        }
      this.up = up;
    }

    // Assets binairies keys
    this.asset.keys = parseBinaries(this.json);

    parseMeshes(model);

    super.parse(model);
  }

  @Override
  final void parseMeshes(ModelData model) {
    // The counter i is the node's position in "nodes" and advances for every node, not just mesh
    // nodes, so the map key matches the child indices that parseNode resolves.
    JsonValue node = this.json.get("nodes").child();
    int i = 0;
    while (node != null) {
      if (node.getString("type").equals("Mesh3D")) {

        // enregistrement des id des géométries utilisées pas les meshs
        JsonValue geometryIndexes = node.get("geometries");
        InnerArray<Integer> geometryIndices = new InnerArray<>();
        for (int j = 0; j < geometryIndexes.size; j++) {

          geometryIndices.add(geometryIndexes.getInt(j));
        }

        // enregistrement du materilId
        JsonValue nodeMaterialId = node.get("material");
        JsonValue geometries = this.json.get("geometries");
        // Liste de MeshData pour un mesh
        InnerArray<MeshData> meshes = new InnerArray<>();
        Iterator<Integer> geometryIterator = geometryIndices.iterator();
        while (geometryIterator.hasNext()) {
          int geometryIndex = geometryIterator.next();

          JsonValue geometryRef = geometries.get(geometryIndex);

          // Création chaque mesh
          MeshData meshData = new MeshData();
          // Every MeshData of one node gets the same id: the node name, or "mesh<i>" when the name
          // is absent.
          meshData.id = node.getString("name", "mesh" + i);
          meshData.vertices = new float[0];
          InnerArray<VertexFormat> attributes = new InnerArray<>();
          short[] indices = null;
          // The index buffer is optional and is read as shorts from byteOffset over byteLength of
          // its binary page. If reading throws IOException, the trace is printed and indices stay
          // null, so the groups fall back to sequential indices.
          if (geometryRef.get("indexBuffer") != null) {
            JsonValue bufferRef = this.json.get("buffers").get(geometryRef.getInt("indexBuffer"));
            int binary = bufferRef.getInt("binary");
            int byteOffset = bufferRef.getInt("byteOffset");
            int byteLength = bufferRef.getInt("byteLength");
            try {
              indices = readShorts(this.asset.getPage(binary), byteOffset, byteLength, bufferRef);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          // Creation and assignement of MeshParts for each mesh
          JsonValue drawingGroups = geometryRef.get("drawingGroups");
          meshData.parts = new InnerArray<>(drawingGroups.size);

          JsonValue aSpiked = drawingGroups.child();
          int count = 0;
          // Each drawing group becomes one MeshPart2; mode defaults to "TRIANGLES", and an
          // unrecognised mode throws.
          while (aSpiked != null) {
            MeshData.MeshPart2 meshPart = new MeshData.MeshPart2();
            String mode = aSpiked.getString("mode", "TRIANGLES");
           int type;
            switch (mode) {
              case "TRIANGLES":
                type = MeshData.MeshPart2.PrimitiveType.TRIANGLES;
                break;
              case "LINES":
                type = MeshData.MeshPart2.PrimitiveType.LINES;
                break;
              case "POINTS":
                type = MeshData.MeshPart2.PrimitiveType.POINTS;
                break;
              default:
                throw new ModelException("Model Parser 3DX", "Unknow primitive type \"" + mode + "\"");
            }
            meshPart.primitiveType = type;

            int start = aSpiked.getInt("start");
            int indexCount = aSpiked.getInt("count");

            // A part's indices are either the slice [start, start+count) of the index buffer or 0
            // to count-1 when there is none; for example, start 6 and count 3 copy indices[6],
            // indices[7] and indices[8].
            meshPart.indices = new short[indexCount];

            if (indices != null) {
              System.arraycopy(indices, start, meshPart.indices, 0, indexCount);
            } else {
              for (short k = 0; k < indexCount; k++) {
                meshPart.indices[k] = k;
              }
            }

            // enregistre du materialId dans la meshPart en cours
            JsonValue materialId = nodeMaterialId;
            if (materialId == null) {
              materialId = aSpiked.get("material");
            }
            if (materialId != null) {
              JsonValue materials = this.json.get("materials");
              JsonValue material = materials.get(materialId.asInt());
              meshPart.id = material.getString("name", null);
              if (meshPart.id != null) {
                meshPart.id = meshPart.id + "-" + materialId.asInt();
              } else {
                meshPart.id = "material-" + materialId.asInt();
              }
            } else {
              meshPart.id = meshData.id + "/part" + (count + 1);
            }

            meshData.parts.add(meshPart);
            count++;
            aSpiked = aSpiked.next();
          }

          // création des attributs de vertex en fonction de la vertexLayout
          JsonValue vertexLayout =
              this.json.get("vertexLayouts").get(geometryRef.getInt("vertexLayout")).child;
          // Each layout child is itself an array of attribute entries, and the attributes from all
          // children are collected in order into one list.
          while (vertexLayout != null) {
            if (vertexLayout.size > 0) {
              for (int j = 0; j < vertexLayout.size; j++) {
                String attribute = vertexLayout.get(j).getString("attribute");
                VertexFormat attr;
                // Only these seven attribute names are accepted; anything else throws
                // ModelException.
                switch (attribute) {
                  case "POSITION":
                    {
                      attr = VertexFormat.position();
                      break;
                    }
                  case "NORMAL":
                    {
                      attr = VertexFormat.normal();
                      break;
                    }
                  case "COLOR":
                    {
                      attr = VertexFormat.colorUnpacked();
                      break;
                    }
                  case "TANGENT":
                    {
                      attr = VertexFormat.tangent();
                      break;
                    }
                  case "BINORMAL":
                    {
                      attr = VertexFormat.bitangent();
                      break;
                    }
                  case "TEX_COORD_0":
                    {
                      attr = VertexFormat.texCoords(0);
                      break;
                    }
                  case "TEX_COORD_1":
                    {
                      attr = VertexFormat.texCoords(1);
                      break;
                    }

                  default:
                    throw new ModelException(
                        "Model Parser 3DX", "Unknow vertex attribute type \"" + attribute + "\"");
                }
                attributes.add(attr);
              }
            }
            vertexLayout = vertexLayout.next;
          }

          // The order of this array fixes the order of components within each vertex.
          meshData.attributes = new VertexFormat[attributes.size()];
          attributes.toArray(meshData.attributes);

          // One pass over the attributes yields uv0Index, uv1Index and index32Stride, where the
          // stride is the total component count and -1 marks an absent texture set. For example,
          // POSITION(3), NORMAL(3) and TEX_COORD_0(2) give uv0Index 6, a stride of 8 and uv1Index
          // -1.
          int offset = 0;
          int uv0Index = -1;
          int uv1Index = -1;
          int index32Size = 0;
          int index32Stride = 0;
          for (int j = 0; j < meshData.attributes.length; ++j) {
            VertexFormat attr = meshData.attributes[j];
            // attr.index picks texture coordinate set 0 or 1.
            if (attr.usage == VertexAttributes.Usage.TextureCoordinates) {
              if (attr.index == 0) {
                uv0Index = offset;
                index32Size += attr.components;
              } else {
                uv1Index = index32Size;
                offset += attr.components;
              }
            } else {
              offset += attr.components;
              index32Size += attr.components;
            }
            index32Stride += attr.components;
          }

          // Every vertex buffer listed by the geometry is read with the same offsets, stride and
          // unit code, and appended to the one MeshData in list order.
          JsonValue vertexBuffers = geometryRef.get("vertexBuffers");
          for (int j = 0; j < vertexBuffers.size; j++) {
            int vertexBuffer = vertexBuffers.getInt(j);
            JsonValue bufferRef = this.json.get("buffers").get(vertexBuffer);
            int binary = bufferRef.getInt("binary");
            int byteOffset = bufferRef.getInt("byteOffset");
            int byteLength = bufferRef.getInt("byteLength");
            float[] vertices = null;
            try {
              vertices = readFloatAttribute(this.asset.getPage(binary), byteOffset, byteLength,
                      uv0Index, uv1Index, index32Stride, this.unitScale);
            } catch (IOException e) {
              e.printStackTrace();
            }
            appendFloats(vertices, meshData);
          }
          // Each mesh is registered with the model and also kept in the node's list for
          // parseScene.
          model.addTexture(meshData);
          meshes.add(meshData);
        }
        // The entry is stored even when the node lists no geometries, in which case the list is
        // empty.
        this.meshesByNode.put(i, meshes);
      }
      node = node.next();
      i++;
    }
  }

  @Override
  final void parseScene(ModelData model) {

    JsonValue nodes = this.json.get("nodes");
    // "root" is read without a default, and the tree is built only when that node is a "Node3D".
    int rootNodeIndex = this.json.getInt("root");
    if (nodes != null) {
      JsonValue node = nodes.get(rootNodeIndex);
      String nodeType = node.getString("type");
      if (nodeType.equals("Node3D")) {
        Node2 rootNode = parseNode(node, this.json, this.unitScale, this.meshesByNode);
        Quaternion2 rotation = rootNode.rotation;
        Quaternion2 q = new Quaternion2();
        Vector32 up = this.up;
        Vector32 vFrom = Vector32.Y;
        Vector32.zero();
        // Rotation d'un quart de tour autour de (up x Y) pour ramener l'axe up du fichier sur Y
        float num = (float) Math.acos(0.0);

        // These lines compute the cross product up × Y; for up = Z it is (-1, 0, 0), and a quarter
        // turn about that axis carries Z onto Y.
        float axisX = up.y * vFrom.z - up.z * vFrom.y;
        float axisY = up.z * vFrom.x - up.x * vFrom.z;
        float axisZ = up.x * vFrom.y - up.y * vFrom.x;
        // The correction is multiplied into the root node's existing rotation in place before the
        // root is added to the model.
        rotation.mul(q.setFromAxisAngle(new Vector32(axisX, axisY, axisZ), num));
        model.addNode(rootNode);
      }
    }
  }

  /**
   * Recursively builds a Node2 and its subtree, and converts the node translation to millimetres
   * according to the unit code, for example a translation of 2 in metres becomes 2000.
   */
  private Node2 parseNode(
      JsonValue node,
      JsonValue json,
      int unitScale,
      Map<Integer, InnerArray<MeshData>> meshParts) {
    Node2 algoNode = new Node2();
    algoNode.id = node.getString("name", "NoName");
    applyTransform(algoNode, node);

    switch (unitScale) {
      case JsonMaterialLoader.MaterialMode.MODE_PLAIN:
        break;
      case JsonMaterialLoader.MaterialMode.MODE_REFLECTIVE:
        algoNode.translation.scl(1000f);
        break;
      case JsonMaterialLoader.MaterialMode.MODE_SHADOWED:
        algoNode.translation.scl(25.4f);
        break;
    }
    JsonValue children = node.get("children");
    // Stays true unless a mesh was attached directly to this node; in that case the parts set by
    // attachMeshes are kept and not replaced by the empty array at the end.
    boolean subnode = true;
    if (children != null) {
      algoNode.children = new InnerArray<>();
      // With more than one child, each mesh child goes under its own identity subnode
      // "nodeMesh<childIndex>"; with a single child, the mesh attaches straight to this node.
      boolean separateMeshes = children.size > 1;
      for (JsonValue nodeChildren = children.child; nodeChildren != null; nodeChildren = nodeChildren.next) {
        // Child entries are positions in the top-level "nodes" array, and the same positions key
        // meshParts.
        JsonValue child = json.get("nodes").get(nodeChildren.asInt());
        if (child.getString("type").equals("Node3D")) {
          algoNode.children.add(parseNode(child, json, unitScale, meshParts));
        } else {
          // Any child that is not a "Node3D" is treated as a mesh node and looked up by its node
          // position.
          InnerArray<MeshData> currentMeshParts = meshParts.get(nodeChildren.asInt());
          // TODO QUESTION Si un mesh contient + de 1 material faut il split le mesh en sous-mesh ?
          if (separateMeshes) {
            String subNodeName = "nodeMesh" + nodeChildren.asInt();
            Node2 subNode = identityNode(subNodeName);
            attachMeshes(subNode, currentMeshParts);

            algoNode.children.add(subNode);
          } else {
            attachMeshes(algoNode, currentMeshParts);
            subnode = false;
          }
        }
      }
    }
    if (subnode) algoNode.parts = new InnerArray<>();
    return algoNode;
  }

  /**
   * Collects each entry's "uri" from "binaries" in array order, and returns an empty list when the
   * key is absent. A missing uri is rethrown with the entry's JSON text, since getString without a
   * default throws IllegalArgumentException.
   */
  private static InnerArray<String> parseBinaries(JsonValue json) {
    InnerArray<String> keys = new InnerArray<>();

    JsonValue binary = json.get("binaries");
    if (binary != null) {
      JsonValue iterator = binary.child;
      while (iterator != null) {
        try {
          keys.add(iterator.getString("uri"));
        } catch (IllegalArgumentException e) {
          throw new IllegalArgumentException(
              "Binary "
                  + iterator.toString()
                  + " exception with : "
                  + e.getMessage());
        }
        iterator = iterator.next();
      }
    }
    return keys;
  }

  /**
   * With several MeshData, each one gets its own identity child node and the parent gets an empty
   * parts array; with exactly one, its parts go directly on the parent.
   */
  private static void attachMeshes(Node2 parent, InnerArray<MeshData> data) {
    if (data.size() > 1) {
      parent.children = new InnerArray<>(data.size());
      Iterator<MeshData> iterator = data.iterator();
      while (iterator.hasNext()) {
        MeshData mesh = iterator.next();
        String subNodeName = parent.id + "/nodeMesh0";
        Node2 subNode = identityNode(subNodeName);
        attachMesh(subNode, mesh);
        parent.children.add(subNode);
      }
      parent.parts = new InnerArray<>();
    } else {
      attachMesh(parent, data.get(0));
    }
  }

  /**
   * Creates a node with zero translation, a new default Quaternion2, unit scale and the given id.
   */
  private static Node2 identityNode(final String subNodeName) {
    Node2 algoNode = new Node2();
    algoNode.translation = new Vector32((byte) 0);
    algoNode.rotation = new Quaternion2();
    algoNode.scale = new Vector32(1f, 1f, 1f);
    algoNode.id = subNodeName;
    return algoNode;
  }

  /**
   * Points the node at the mesh through parentId and adds one NodePart2 per mesh part, using the
   * part id as both meshId and materialId.
   */
  private static void attachMesh(Node2 node, MeshData meshData) {
    node.parentId = meshData.id;

    node.parts = new InnerArray<>(meshData.parts.size());

    if (!meshData.parts.isEmpty()) {
      Iterator<MeshData.MeshPart2> iterator = meshData.parts.iterator();
      while (iterator.hasNext()) {
        MeshData.MeshPart2 meshPart = iterator.next();
        Node2.NodePart2 nodePart = new Node2.NodePart2();
        nodePart.meshId = meshPart.id;
        nodePart.materialId = meshPart.id;
        node.parts.add(nodePart);
      }
    }
  }
}
