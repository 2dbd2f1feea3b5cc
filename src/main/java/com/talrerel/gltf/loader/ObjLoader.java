/*
 * Parses Wavefront OBJ text held in a String into a ModelData, all within parse. A line scan
 * gathers positions, normals and UVs into shared flat lists, and each face corner's index tuple
 * goes into a named group. A split pass then replaces each group whose corner count reaches
 * Short.MAX_VALUE with numbered sub-groups. A conversion pass expands each group's tuples into one
 * interleaved vertex array and emits one node, one mesh and one triangle part per group. A
 * "mtllib" line hands material loading to the ModelLoader, and parseMeshes and parseScene do
 * nothing.
 */
package com.talrerel.gltf.loader;

import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.texture.TextureConfig;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.quaternion.SimpleQuaternion;
import com.talrerel.math.vector.vec3.Vector32;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ObjLoader extends ModelParser<TextureConfig, String> {
    public ObjLoader(final ModelLoader loader, final TextureConfig asset, final String json) {
        super(loader, asset, json);
    }

    @Override public final void parse(final ModelData model) {
        // Positions are stored as flat x,y,z floats and UVs as flat u,v floats. All groups share
        // these lists because OBJ face indices count across the whole file.
        final InnerArray<Float> vertices = new InnerArray<Float>();
        final InnerArray<Float> normals = new InnerArray<Float>();
        final InnerArray<Float> textureCoords = new InnerArray<Float>();
        // Groups are keyed by name in a HashMap, so the conversion pass visits them in hash order,
        // not file order.
        final HashMap<String, ObjGroup> groups = new HashMap<>();

        ObjGroup currentGroup = null;
        String currentType = null;
        int nextIndex;
        // currentIndex is the position of the previous newline (0 for the first line) and
        // nextIndex the next one; once no newline is left, nextIndex becomes -1 and the loop ends
        // after that last line.
        for (int currentIndex = 0; currentIndex >= 0; currentIndex = nextIndex) {
            nextIndex = this.json.indexOf("\n", currentIndex + "\n".length());
            // Stops when no more than one character remains after currentIndex.
            if ("\n".length() + currentIndex >= this.json.length()) { // EOF
                break;
            }
            // Every line after the first starts just past its newline; the last line runs to the
            // end of the text when no newline ends it.
            final String line = this.json.substring((currentIndex == 0 ? currentIndex : currentIndex + "\n".length()), (nextIndex == -1
                                                                                                                        ? this.json.length()
                                                                                                                        : nextIndex));
            // Splitting on runs of whitespace gives an empty first token when a line starts with
            // whitespace, and such lines go to the comment case.
            final String[] tokens = line.split("\\s+");
            if (tokens.length > 0) {
                switch (tokens[0]) {
                    case "":
                    case "#":
                        // A comment of the form "# object name" also switches the current group,
                        // using the third token as its name.
                        if (tokens.length > 1 && "object".equals(tokens[1])) {
                            currentType = tokens[2];
                            currentGroup = getGroup(currentType, groups);
                        }
                        // ignore...
                        break;
                    case "mtllib":
                        // The mtllib file name tokens are not used; the loader is given the
                        // asset's sourceType instead.
                        this.loader.parse(model, this.asset.sourceType, this.asset);
                        break;
                    case "o":
                    case "g":
                        if (tokens.length > 1) {
                            currentType = tokens[1];
                            // A new group is taken only when the current one already has face
                            // data. An "o" followed by a "g" with no faces between them renames
                            // one group, whose map key keeps the earlier name.
                            if (currentGroup == null || !currentGroup.indices.isEmpty()) {
                                currentGroup = getGroup(currentType, groups);
                            } else {
                                currentGroup.name = tokens[1];
                            }
                        } else if (currentGroup == null) {
                            currentType = "default";
                            currentGroup = getGroup(currentType, groups);
                        }
                        break;
                    case "usemtl":
                        if (tokens.length == 1) {
                            currentGroup.material = "default";
                        } else {
                            // The material name is normalized: "wood.dark" becomes
                            // "Material__wood_dark", and any name that contains "shadow" in any
                            // case becomes "Material__Shadow".
                            currentGroup.material = tokens[1].replace('.', '_');
                            if (!currentGroup.material.contains("Material__")) {
                                currentGroup.material = "Material__" + currentGroup.material;
                            }
                            if (currentGroup.material.toLowerCase().contains("shadow")) {
                                currentGroup.material = "Material__Shadow";
                            }
                        }
                        break;
                    case "v":
                        // Vertex data before any "o" or "g" line puts later faces into a group
                        // named "default".
                        if (currentGroup == null) {
                            currentType = "default";
                            currentGroup = getGroup(currentType, groups);
                        }
                        vertices.add(Float.parseFloat(tokens[1]));
                        vertices.add(Float.parseFloat(tokens[2]));
                        vertices.add(Float.parseFloat(tokens[3]));
                        break;
                    case "vn":
                        normals.add(Float.parseFloat(tokens[1]));
                        normals.add(Float.parseFloat(tokens[2]));
                        normals.add(Float.parseFloat(tokens[3]));
                        break;
                    case "vt":
                        textureCoords.add(Float.parseFloat(tokens[1]));
                        // For example, a V of 0.25 is stored as 0.75.
                        textureCoords.add(1f - Float.parseFloat(tokens[2]));    //flip the V coordinate
                        break;
                    case "f":
                        final InnerArray<String> faces = new InnerArray<>(tokens.length - 1);
                        // Faces with more than three corners become a fan around the first corner:
                        // "f a b c d" gives triangles (a,b,c) and (a,c,d). faceCount counts
                        // triangles, not source faces.
                        if (tokens.length > 4) { // Need to triangulate the face?
                            for (int i = 2; i < tokens.length - 1; ) {
                                faces.add(tokens[1]);
                                faces.add(tokens[i]);
                                faces.add(tokens[++i]);
                                ++currentGroup.faceCount;
                            }
                        } else {
                            faces.add(tokens[1]);
                            faces.add(tokens[2]);
                            faces.add(tokens[3]);
                            ++currentGroup.faceCount;
                        }
                        // For each corner, the ints are appended in the order position, normal,
                        // UV, and the conversion pass reads them back in that order. Each index is
                        // resolved against the values read so far.
                        for (int i = 0; i < faces.size(); ++i) {
                            final String[] indices = faces.get(i)
                                                          .split("\\/"); // -> 1/2/1; 2//2; etc
                            // Extracts the vertex from the indices
                            currentGroup.indices.add(parseIndex(indices[0], vertices.size() / 3));
                            // Extracts the vertex normal from the indices
                            if (indices.length > 2) {
                                // The group flags are set only from the second corner of a face,
                                // but each corner still adds whatever indices it has.
                                if (i == 1) {
                                    currentGroup.hasNormals = true;
                                }
                                currentGroup.indices.add(parseIndex(indices[2], normals.size() / 3));
                            }
                            // Extracts the uv (two or three values) from the indices
                            if (indices.length == 2) {
                                if (i == 1) {
                                    currentGroup.hasTexCoords = true;
                                }
                                currentGroup.indices.add(parseIndex(indices[1], textureCoords.size() / 2));
                            } else if (indices.length > 1 && !indices[1].isEmpty()) {
                                if (i == 1) {
                                    currentGroup.hasTexCoords = true;
                                }
                                currentGroup.indices.add(parseIndex(indices[1], textureCoords.size() / 2));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        InnerArray<String> keysToRemove = null;
        HashMap<String, ObjGroup> tempGroups = null;
        // Example: 20000 triangles give vCount 60000, which is at least 32767. splits = 60000 /
        // 32766 = 1, because the division is on ints before floor. The first sub-group takes 32766
        // corners with faceCount 10922, and the remainder 27234 goes to a second sub-group with
        // faceCount 9078. The sub-groups are named name_1 and name_2.
        for (final Map.Entry<String, ObjGroup> entry : groups.entrySet()) {
            final ObjGroup group = entry.getValue();
            final int vCount = group.faceCount * 3;
            if (vCount >= Short.MAX_VALUE) {
                if (tempGroups == null) {
                    tempGroups = new HashMap<>();
                    keysToRemove = new InnerArray<>();
                }
                // Add the current group to the keys marked for removal
                keysToRemove.add(entry.getKey());
                // This group needs to be split, count how many splits are needed
                final int splits = (int) Math.floor(vCount / (Short.MAX_VALUE - 1));
                // incrementor is the number of ints stored per corner, so corner ranges are scaled
                // by it when indices are copied.
                int incrementor = 1;
                if (group.hasNormals && group.hasTexCoords) {
                    incrementor = 3;
                } else if (group.hasNormals || group.hasTexCoords) {
                    incrementor = 2;
                }
                for (int i = 0; i < splits; ++i) {
                    final ObjGroup newGroup = getGroup(group.name + "_" + (i + 1), tempGroups);
                    newGroup.material = group.material;
                    newGroup.hasNormals = group.hasNormals;
                    newGroup.hasTexCoords = group.hasTexCoords;
                    newGroup.indices.addRange(group.indices,
                                              i * (Short.MAX_VALUE - 1) * incrementor,
                                              incrementor * (Short.MAX_VALUE - 1));
                    newGroup.faceCount = (Short.MAX_VALUE - 1) / 3;
                }
                final int remainingIndices = vCount % (Short.MAX_VALUE - 1);
                if (remainingIndices > 0) {
                    final ObjGroup newGroup = getGroup(group.name + "_" + (splits + 1), tempGroups);
                    newGroup.material = group.material;
                    newGroup.hasNormals = group.hasNormals;
                    newGroup.hasTexCoords = group.hasTexCoords;
                    newGroup.indices.addRange(group.indices,
                                              splits * (Short.MAX_VALUE - 1) * incrementor,
                                              incrementor * remainingIndices);
                    newGroup.faceCount = remainingIndices / 3;
                }
            }
        }
        // Removals and merges wait until the loop ends, because changing a HashMap while iterating
        // its entry set throws ConcurrentModificationException.
        if (keysToRemove != null) {
            final Iterator<String> keys = keysToRemove.createIterator();
            while (keys.hasNext()) {
                groups.remove(keys.next());
            }
        }
        if (tempGroups != null) {
            groups.putAll(tempGroups);
        }

        for (final ObjGroup currentConvertingGroup : groups.values()) {
            final boolean hasNormals = currentConvertingGroup.hasNormals;
            final boolean hasTexCoords = currentConvertingGroup.hasTexCoords;
            // Floats per vertex: 3 for position, plus 3 for a normal, plus 2 for a UV, giving 3,
            // 6, 5 or 8.
            int numComponents = 3;
            if (hasNormals && hasTexCoords) {
                numComponents = 8;
            } else {
                if (hasNormals) {
                    numComponents = 6;
                } else if (hasTexCoords) {
                    numComponents = 5;
                }
            }
            // Sized from faceCount, so it holds three vertices per triangle counted during the
            // scan.
            final float[] worldVertices = new float[currentConvertingGroup.faceCount
                                                   * 3
                                                   * numComponents];
            // The number of extra ints per corner after the position index; the loop steps by 1
            // plus this value to reach the next corner.
            int indexIncrement = 0;
            if (hasNormals && hasTexCoords) {
                indexIncrement = 2;
            } else if (hasNormals || hasTexCoords) {
                indexIncrement = 1;
            }
            int worldVerticesIndex = 0;
            for (int i = 0; i < currentConvertingGroup.indices.size() - indexIncrement; i += 1
                                                                                             + indexIncrement) {
                // Extracts the vertex from the vertices array
                final int index = currentConvertingGroup.indices.get(i) * 3;

                worldVertices[worldVerticesIndex++] = vertices.get(index);
                worldVertices[worldVerticesIndex++] = vertices.get(index + 1);
                worldVertices[worldVerticesIndex++] = vertices.get(index + 2);
                // Extracts the vertex normal from the normals array if it exist in the indices
                if (hasNormals) {
                    // The normal index sits right after the position index; the UV index comes
                    // after the normal when there is one, otherwise right after the position.
                    final int n_index = currentConvertingGroup.indices.get(i + 1)
                                        * 3;
                    worldVertices[worldVerticesIndex++] = normals.get(n_index);
                    worldVertices[worldVerticesIndex++] = normals.get(n_index + 1);
                    worldVertices[worldVerticesIndex++] = normals.get(n_index + 2);
                }
                // Extracts the uv from the uvs array if it exist in the indices
                if (hasTexCoords) {
                    final int uv_index = currentConvertingGroup.indices.get(hasNormals
                                                                            ? 2 + i
                                                                            : 1 + i)
                                         * 2;
                    worldVertices[worldVerticesIndex++] = textureCoords.get(uv_index);
                    worldVertices[worldVerticesIndex++] = textureCoords.get(uv_index + 1);
                }
            }
            // Vertices are never shared: each one gets its own index, so 6 vertices give indices 0
            // to 5.
            int indexCount = worldVertices.length / numComponents;
            // Group sizes over Java's signed short limit are not handled currently
            if (indexCount >= Short.MAX_VALUE) {
                // The group name and the message text are joined with no space between them.
                throw new ModelException(getClass().getName(), currentConvertingGroup.name
                                                               + "Group's indices size "
                                                               + indexCount
                                                               + " >= "
                                                               + Short.MAX_VALUE);
            }
            for (int i = 0; i < indexCount; i++) {
                currentConvertingGroup.shortIndices.add((short) i);
            }
            final InnerArray<VertexFormat> attributes = new InnerArray<>();
            attributes.add(VertexFormat.position());
            if (hasNormals) {
                attributes.add(VertexFormat.normal());
            }
            if (hasTexCoords) {
                attributes.add(VertexFormat.texCoords(0));
            }

            // A group named "default" gets the fixed ids node, mesh and part; any other group uses
            // its own name for all three.
            final String newNodeId = "default".equals(currentConvertingGroup.name)
                                     ? "node"
                                     : currentConvertingGroup.name;
            final String newMeshId = "default".equals(currentConvertingGroup.name)
                                     ? "mesh"
                                     : currentConvertingGroup.name;
            final String newMeshPartId = "default".equals(currentConvertingGroup.name)
                                         ? "part"
                                         : currentConvertingGroup.name;

            // <!--- Node ---!>
            final Node2 node = new Node2();
            node.id = newNodeId;
            // The node's parentId is set to the mesh id, and the part's materialId below is set to
            // the part id.
            node.parentId = newMeshId;
            node.scale = new Vector32(1.0f, 1.0f, 1.0f);
            node.translation = new Vector32((byte) 0);
            node.rotation = new Quaternion2();
            // <!--- Node Part ---!>
            final Node2.NodePart2 part = new Node2.NodePart2();
            part.materialId = newMeshPartId;
            // Checking material
            if (currentConvertingGroup.material == null || currentConvertingGroup.material.isEmpty()) {
                currentConvertingGroup.material = currentConvertingGroup.name;
                final Material2 material = new Material2();
                material.names.add(currentConvertingGroup.material);
                material.diffuse = new SimpleQuaternion(0.8f, 0.8f, 0.8f, 1.0f);
                material.ambient = new SimpleQuaternion(1.0f, 1.0f, 1.0f, 1.0f);
                material.specular = new SimpleQuaternion(1.0f, 1.0f, 1.0f, 1.0f);
                material.emissive = new SimpleQuaternion(0.0f, 0.0f, 0.0f, 1.0f);
                material.type = Material2.MaterialType.DEFAULT;
                model.addMaterial(material);
            }
            // The node part's meshId holds the group's material name, whether it came from usemtl
            // or was just generated.
            part.meshId = currentConvertingGroup.material;
            node.parts = new InnerArray<>();
            node.parts.add(part);
            // <!--- Mesh ---!>
            final MeshData.MeshPart2 meshPart = new MeshData.MeshPart2();
            meshPart.id = newMeshPartId;
            meshPart.indices = new short[currentConvertingGroup.shortIndices.size()];
            for (int i = 0; i < currentConvertingGroup.shortIndices.size(); i++) {
                meshPart.indices[i] = currentConvertingGroup.shortIndices.get(i);
            }
            meshPart.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLES;
            final MeshData mesh = new MeshData();
            mesh.id = newMeshId;
            mesh.attributes = new VertexFormat[attributes.size()];
            attributes.toArray(mesh.attributes);
            mesh.vertices = worldVertices;
            mesh.parts = new InnerArray<>();
            mesh.parts.add(meshPart);
            // Each group adds exactly one node and one mesh to the model.
            model.addNode(node);
            model.addTexture(mesh);
        }
    }

    /**
     * Returns the group already stored under the name, or creates and registers an empty one. The
     * split pass calls it with tempGroups so that new groups stay out of the map being iterated.
     */
    private static ObjGroup getGroup(final String name, final HashMap<String, ObjGroup> groups) {
        final ObjGroup group = groups.get(name);
        if (group != null) {
            return group;
        }
        final ObjGroup newGroup = new ObjGroup(name);
        groups.put(name, newGroup);
        return newGroup;
    }

    /**
     * OBJ indices start at 1, so "3" gives 2. A negative index counts back from the values read so
     * far: "-1" with 10 positions gives 9. A null or empty index gives 0.
     */
    private static int parseIndex(final String indexValue, final int valuesSize) {
        if (indexValue == null || indexValue.isEmpty()) {
            return 0;
        }
        final int index = Integer.parseInt(indexValue);
        if (index < 0) {
            return valuesSize + index;
        } else {
            return index - 1;
        }
    }

    @Override final void parseMeshes(final ModelData model) {
        // NOOP
    }

    @Override final void parseScene(final ModelData model) {
        // NOOP
    }

    /**
     * Holds one group's face data. indices stores the ints of each corner in position, normal, UV
     * order, faceCount counts triangles, and shortIndices is filled only during conversion.
     */
    private static final class ObjGroup {
        String material;
        boolean hasNormals;
        boolean hasTexCoords;
        String name;
        InnerArray<Integer> indices;
        InnerArray<Short> shortIndices;
        int faceCount;

        ObjGroup(final String name) {
            this.name = name;
            this.indices = new InnerArray<>();
            this.shortIndices = new InnerArray<>();
            this.faceCount = 0;
        }
    }
}
