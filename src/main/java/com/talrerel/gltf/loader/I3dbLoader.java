/*
 * Reads a binary model from a DataInputStream and fills a ModelData with meshes, mesh parts and a
 * node tree. parse fixes the order of reads: it skips the material reference paths, reads a
 * version int, lets the ModelLoader consume its own section, then runs parseMeshes and parseScene.
 * Each step reads the bytes right after the previous one. parseMeshes holds each mesh's index
 * array in a local list until the part section, where each part slices a range out of one of those
 * arrays by mesh position. parseScene reads node records until a zero byte and attaches each node
 * at the root or under a node found by a breadth-first search. readBytes supplies the raw
 * big-endian bytes behind the vertex and index arrays.
 */
package com.talrerel.gltf.loader;

import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.texture.TextureBase;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.util.random.RandomStrings;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The inherited json field holds the DataInputStream that every method here reads from, so all
 * reads advance one shared position.
 */
public final class I3dbLoader extends ModelParser<TextureBase<BuiltModel>, DataInputStream> {
    public I3dbLoader(final ModelLoader loader, final TextureBase<BuiltModel> asset, final DataInputStream json) {
        super(loader, asset, json);
    }

    /**
     * Each section is read from where the previous one stopped, so the calls below must follow the
     * stream layout; reordering them would misalign every later read.
     */
    @Override public final void parse(final ModelData model) {
        // <!--- Material Referencing ---!>
        try {
            // The reference paths are read only to move past them. An IOException here stops
            // parsing with a ModelException that carries the message.
            final int numReferenceFiles = this.json.readInt();
            for (int i = 0; i < numReferenceFiles; i++) {
                this.json.readUTF();// material reference path, skipped
            }
        } catch (final IOException exception) {
            throw new ModelException("Model Parser I3DB", "Error while reading file."
                                                          + exception.getMessage());
        }
        // <!--- Version ---!>
        try {
            final int versionBits = this.json.readInt();
            // The two shorts come from dividing one int: for example 123 gives 123/100 = 1 and
            // 123/10 = 12.
            model.setVersion((short) (versionBits / 100), (short) (versionBits / 10));
        } catch (final IOException exception) {
            // A failed version read is only printed, so parsing goes on to the loader step.
            exception.printStackTrace();
        }
        // The ModelLoader reads its own section from the same stream before the mesh count.
        this.loader.parse(model, this.json, this.asset);
        this.parseMeshes(model);
        this.parseScene(model);
    }

    /**
     * Meshes come first and their index arrays go into partsIndices in the same order that the
     * meshes are passed to model.addTexture. A part's mesh index then picks both its source
     * indices and its target mesh.
     */
    @Override final void parseMeshes(final ModelData model) {
        // <!--- Meshes ---!>
        try {
            final int numMeshes = this.json.readInt();
            final InnerArray<short[]> partsIndices = new InnerArray<>();
            for (int i = 0; i < numMeshes; i++) {
                // <!--- Vertices info ---!>
                final int numAttributes = this.json.readInt();
                // A negative count is rejected as an IOException, which the outer catch turns into
                // a ModelException.
                if (numAttributes < 0) {
                    throw new IOException("Invalid attribute count: " + numAttributes);
                }
                final InnerArray<VertexFormat> attributeList = new InnerArray<>();
                // Counts texture coordinate attributes so that each gets its own channel: codes
                // 16, 17, 16 become channels 0, 1 and 2.
                int uvIndex = 0;
                for (int j = 0; j < numAttributes; j++) {
                    VertexFormat attribute = null;
                    switch (this.json.readInt()) {
                        case 1:
                            /*POSITION*/
                            attribute = VertexFormat.position();
                            break;
                        case 2:
                            /* TANGENT */
                            attribute = VertexFormat.tangent();
                            break;
                        case 4:
                            /*COLOR*/
                            attribute = VertexFormat.color();
                            break;
                        case 8:
                            /* NORMAL */
                            attribute = VertexFormat.normal();
                            break;
                        case 16:
                            /* TEX COORD */
                            attribute = VertexFormat.texCoords(uvIndex++);
                            break;
                        case 17:
                            /* TEX COORD */
                            attribute = VertexFormat.texCoords(uvIndex++);
                            break;
                        case 128:
                            /* BITANGENT */
                            attribute = VertexFormat.bitangent();
                            break;
                        case 256:
                            /* BONE WEIGHT */
                            attribute = VertexFormat.boneWeight();
                            break;
                        // An unknown code leaves attribute null, and it is still added, so the
                        // array length always equals numAttributes.
                        default:
                            break;
                    }
                    attributeList.add(attribute);
                }
                final VertexFormat[] attributes = new VertexFormat[attributeList.size()];
                attributeList.toArray(attributes);
                // <!--- Vertices ---!>
                final int numVertices = this.json.readInt();
                float[] mVertices;
                // read vertices into buffer
                {
                    // read the raw bytes from the stream
                    byte[] tempBuffer = this.readBytes(numVertices, 4);
                    // numVertices counts floats, not vertices: readBytes returns numVertices * 4
                    // bytes, and the float view is copied into an array of exactly that many
                    // floats.
                    FloatBuffer tmp = ByteBuffer.wrap(tempBuffer).asFloatBuffer();
                    // transfer data to real array
                    mVertices = new float[numVertices];
                    tmp.get(mVertices, 0, mVertices.length);
                }
                // <!--- Indices ---!>
                final int numIndices = this.json.readInt();
                short[] indices;
                // read indices into array
                {
                    // Indices are two-byte shorts, so numIndices * 2 bytes are read and viewed as
                    // numIndices shorts.
                    byte[] tempBuffer = this.readBytes(numIndices, 2);
                    ShortBuffer tmp = ByteBuffer.wrap(tempBuffer).asShortBuffer();
                    indices = new short[numIndices];
                    tmp.get(indices, 0, indices.length);
                }
                // <!--- Transform into FileMesh ---!>
                MeshData mesh = new MeshData();
                // random name for the mesh
                mesh.id = RandomStrings.generate().toLowerCase();
                // The attribute array has no link to the float array's layout; the two are stored
                // side by side as read.
                mesh.attributes = attributes;
                mesh.vertices = mVertices;
                // Parts start empty and are filled only in the part section below, after every
                // mesh is read.
                mesh.parts = new InnerArray<>();
                // keep indices for the mesh parts
                partsIndices.add(indices);
                // store mesh
                model.addTexture(mesh);
            }
            // <!--- MeshParts ---!>
            final int numParts = this.json.readInt();
            // Each part record holds an id, a primitive code, offset, count, a flag int with two
            // optional floats, and a mesh index, read in that order.
            for (int i = 0; i < numParts; i++) {
                final MeshData.MeshPart2 part = new MeshData.MeshPart2();
                part.id = this.json.readUTF();
                final int primitiveType = this.json.readInt();
                // Codes 0 to 6 map to primitive types. Any other code throws
                // IllegalStateException, which the IOException catch does not wrap.
                switch (primitiveType) {
                    case 0:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.POINTS;
                        break;
                    case 1:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.LINES;
                        break;
                    case 2:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.LINE_LOOP;
                        break;
                    case 3:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.LINE_STRIP;
                        break;
                    case 4:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLES;
                        break;
                    case 5:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLE_STRIP;
                        break;
                    case 6:
                        part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLE_FAN;
                        break;
                    default:
                        throw new IllegalStateException("Unknow Primitive Type :" + primitiveType);
                }
                int offset = this.json.readInt();
                int count = this.json.readInt();
                // Only a flag equal to 1 means two floats follow, and they are stored as uvScale;
                // any other value reads nothing more.
                boolean hasCentreOffset = this.json.readInt() == 1;
                if (hasCentreOffset) {
                    part.uvScale = new Vector2(this.json.readFloat(), this.json.readFloat());
                }
                int meshIndex = this.json.readInt();
                // Copy the mesh part's indices from the temp array
                final short[] indices = partsIndices.get(meshIndex);
                final int i_size = indices.length;
                final int to = offset + count;
                // For example, with 36 stored indices, offset 12 and count 24 copy positions 12 to
                // 35, while count 25 gives to = 37 and throws.
                if (i_size >= to) {
                    part.indices = Arrays.copyOfRange(indices, offset, to);
                } else {
                    throw new IndexOutOfBoundsException(
                            "Mesh indices length not compatible with current mesh part indices array expectations");
                }
                // Store mesh parts
                model.textures.get(meshIndex).parts.add(part);
            }
        } catch (final IOException exception) {
            throw new ModelException("Model Parser I3DB", "Error while reading file."
                                                          + exception.getMessage());
        }
    }

    /**
     * Reads node records while the leading byte is nonzero; a zero byte ends the scene. Each
     * record has an id, parts as pairs of mesh and material ids, a flag byte, an optional parent
     * id, then rotation, scale and translation floats. IOExceptions are printed, not thrown.
     */
    @Override final void parseScene(final ModelData model) {
        try {
            // read nodes
            while (this.json.readByte() != 0) {
                final Node2 node = new Node2();
                node.id = this.json.readUTF();
                final int numPart = this.json.readInt();
                node.parts = new InnerArray<>();
                for (int ind = 0; ind < numPart; ind++) {
                    final Node2.NodePart2 part = new Node2.NodePart2();
                    part.meshId = this.json.readUTF();
                    part.materialId = this.json.readUTF();
                    node.parts.add(part);
                }
                // Only a flag of exactly 1 means a parent id string follows; any other value puts
                // the node at the root.
                final Byte numChildren = this.json.readByte();
                if (numChildren == 1) {
                    final String child = this.json.readUTF();
                    // search for parent node
                    Node2 parentNode = null;
                    // The search starts with the root list and goes down level by level through
                    // the queued child lists.
                    InnerArray<Node2> childrenArray = model.nodes;
                    // The search visits every list of children in the tree, queuing each child
                    // list it meets, until the parent is found or no list remains.
                    final ArrayDeque<InnerArray<Node2>> pending = new ArrayDeque<>();
                    while (childrenArray != null) {
                        final InnerArray<Node2> searchedArray = childrenArray;
                        // the next queued list is taken after this one is searched
                        childrenArray = null;
                        for (final Node2 n : searchedArray) {
                            // When a match is found, scanning stops, and the matched node's own
                            // children are not queued.
                            if (child.equals(n.id)) {
                                parentNode = n;
                                break;
                            } else if (n.children != null && !n.children.isEmpty()) {
                                pending.add(n.children);
                            }
                        }
                        // After a match the loop ends; otherwise the next queued list is searched,
                        // and an empty queue yields null, which ends the search.
                        childrenArray = parentNode == null ? pending.poll() : null;
                    }
                    // When no node matches, the new node is attached nowhere, but its transform
                    // below is still read so that the next record starts at the right byte.
                    if (parentNode != null) {
                        // add or init parent child array and add child to it.
                        if (parentNode.children == null) {
                            parentNode.children = new InnerArray<>();
                        }
                        parentNode.children.add(node);
                    }
                } else {
                    model.addNode(node);
                }
                // The transform is read after the node has been attached, and the node is already
                // reachable from the tree when these fields are set.
                float rX = this.json.readFloat(), rY = this.json.readFloat(), rZ = this.json.readFloat(), rW = this.json.readFloat();
                node.rotation = new Quaternion2(rX, rY, rZ, rW);
                float sX = this.json.readFloat(), sY = this.json.readFloat(), sZ = this.json.readFloat();
                node.scale = new Vector32(sX, sY, sZ);
                float tX = this.json.readFloat(), tY = this.json.readFloat(), tZ = this.json.readFloat();
                node.translation = new Vector32(tX, tY, tZ);
            }
        } catch (final IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The count check keeps count * elementSize within int range: with elementSize 4 the most
     * allowed is 536870911. The buffer starts at no more than 8192 bytes and doubles, capped at
     * length, so memory grows only as bytes actually arrive. A stream that ends early throws
     * EOFException from readFully.
     */
    private byte[] readBytes(final int count, final int elementSize) throws IOException {
        if (count < 0 || count > Integer.MAX_VALUE / elementSize) {
            throw new IOException("Invalid element count: " + count);
        }
        final int length = count * elementSize;
        byte[] buffer = new byte[Math.min(length, 8192)];
        int filled = 0;
        while (filled < length) {
            if (filled == buffer.length) {
                // For example, with length 20000 the sizes go 8192, 16384, then 20000, and each
                // step keeps the bytes already read.
                buffer = Arrays.copyOf(buffer, (int) Math.min((long) length, 2L * buffer.length));
            }
            // readFully fills all of the space still free in the current buffer or throws, so
            // setting filled to the buffer length is exact.
            this.json.readFully(buffer, filled, buffer.length - filled);
            filled = buffer.length;
        }
        // The result always has exactly count * elementSize bytes; a zero count skips the loop and
        // returns an empty array.
        return buffer;
    }
}
