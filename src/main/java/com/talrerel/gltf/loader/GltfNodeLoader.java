/*
 * Turns a JSON scene description into a ModelData node tree. parse first lets the model loader
 * fill the model, then walks the optional "root" object recursively. Each node gets a scale,
 * translation and quaternion decomposed from its 4x4 "matrix", and "Model3D" nodes are handed to
 * the subclass's readNodeType. The static helpers serve those subclasses: they read little-endian
 * index and float data from the asset's current page stream by byte offset and size, build mesh
 * parts and the node parts that reference them by id, append vertex floats, locate texture
 * coordinates within a vertex, and set material flags.
 */
package com.talrerel.gltf.loader;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.assets.loader.JsonMaterialLoader.MaterialMode;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.EmbeddedTexture;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.MeshData;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Node2;
import com.talrerel.graphics.data.VertexFormat;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.math.FloatMath;
import com.talrerel.math.matrix.Matrix42;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.texture.TextureAtlas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds model nodes, mesh parts and transforms from a JSON scene description.
 */
public abstract class GltfNodeLoader extends ModelParser<TextureAtlas, JsonValue> {

	public GltfNodeLoader(ModelLoader loader, TextureAtlas asset, JsonValue json) {
		super(loader, asset, json);
	}

	@Override
	public void parse(ModelData model) {
		// loader.parse runs first on the same model, then the node tree is built. Afterwards the
		// first version slot is set to 255 and the second slot is carried over unchanged.
		loader.parse(model, json, asset);
		parseScene(model);
		model.setVersion((short) 255, model.version[1]);
	}

	@Override
	void parseScene(ModelData model) {
		JsonValue root = json.get("root");
		// Only the root object is added to the model; its descendants reach it as children.
		// Without a "root" entry, no node is added here.
		if (root != null) {
			Node2 node = parseNode(root, model);
			// This is applied to the root only, after applyTransform has set its rotation, so it
			// is multiplied onto that rotation rather than replacing it.
			node.rotation.mul(new Quaternion2(Vector32.X, -90f));
			model.addNode(node);
		}
	}

	Node2 parseNode(JsonValue current, ModelData model) {
		final Node2 node = new Node2();
		// The transform is applied before the type switch, so nodes of any type get scale,
		// translation and rotation. Any type other than the two cases leaves children and parts
		// untouched. A missing "type" makes getString throw.
		applyTransform(node, current);
		switch (current.getString("type")) {
			case "Node3D":
				JsonValue children = current.get("children");
				if (children != null) {
					node.children = new InnerArray<Node2>(children.size);
					for (int i = 0; i < children.size; i++) {
						node.children.add(parseNode(children.get(i), model));
					}
				}
				// Node3D nodes always get an empty parts array, so addPrimitive can append to it
				// without a null check.
				node.parts = new InnerArray<Node2.NodePart2>();
				break;
			case "Model3D":
				readNodeType(model, current, node);
				break;
		}
		return node;
	}

	/**
	 * Counts every existing mesh part across model.textures whose id contains the requested name
	 * as a substring, and appends that count. For example, with parts "body" and "body-1" present,
	 * "body" yields "body-2"; with none present, the name is returned unchanged.
	 */
	private static String uniqueNodeName(String current, ModelData model) {
		int nodeName = 0;
		for (MeshData mesh : model.textures) {
			Iterator parts = mesh.parts.createIterator();
			while (parts.hasNext()) {
				MeshData.MeshPart2 mPart = (MeshData.MeshPart2) parts.next();
				if (mPart.id.contains(current)) {
					nodeName++;
				}
			}
		}
		return (nodeName > 0) ? (current + "-" + nodeName) : current;
	}

	/**
	 * Replaces both mesh.parts and node.parts with fresh one-element arrays, so any parts already
	 * on them are dropped. The node part refers to the mesh by meshId and uses the part's unique
	 * id as its material id.
	 */
	static void createMeshPart(MeshData mesh, Node2 node, String meshId, String id, ModelData model, int currentAttribute) {
		mesh.parts = new InnerArray<MeshData.MeshPart2>();
		final MeshData.MeshPart2 part = new MeshData.MeshPart2();
		part.id = uniqueNodeName(id, model);
		part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLE_LIST;

		// currentAttribute is the number of floats per vertex, so this is the vertex count: 36
		// floats with a stride of 12 give indices 0, 1, 2. A stride of zero throws
		// ArithmeticException.
		part.indices = new short[mesh.vertices.length / currentAttribute];
		// The Short.MAX_VALUE bound keeps the short counter from wrapping; entries past it stay 0.
		for (short i = 0; i < mesh.vertices.length / currentAttribute && i < Short.MAX_VALUE; i++) {
			part.indices[i] = i;
		}
		mesh.parts.add(part);
		node.parts = new InnerArray<Node2.NodePart2>();
		final Node2.NodePart2 nodePart = new Node2.NodePart2();
		nodePart.meshId = meshId;
		nodePart.materialId = part.id;
		node.parts.add(nodePart);
	}

	/**
	 * Unlike createMeshPart, this appends to mesh.parts and node.parts, which must already be
	 * non-null. Type "triangleFan" and "triangleStrip" map to their own primitive types, and any
	 * other value falls back to a triangle list.
	 */
	final void addPrimitive(MeshData mesh, Node2 node, JsonValue current, String meshId, String id, ModelData model) {
		final MeshData.MeshPart2 part = new MeshData.MeshPart2();
		part.id = uniqueNodeName(id, model);
		switch (current.getString("type")) {
			case "triangleFan":
				part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLE_FAN;
				break;
			case "triangleStrip":
				part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLE_STRIP;
				break;
			default:
				part.primitiveType = MeshData.MeshPart2.PrimitiveType.TRIANGLE_LIST;
				break;
		}
		final int offset = current.getInt("offset");
		final int size = current.getInt("size");
		try {
			part.indices = readShorts(asset.pages[asset.pageHeight], offset, size, current);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mesh.parts.add(part);
		final Node2.NodePart2 nodePart = new Node2.NodePart2();
		nodePart.meshId = meshId;
		nodePart.materialId = part.id;
		node.parts.add(nodePart);
	}

	static short[] readShorts(ByteArrayInputStream stream, int offset, int size, JsonValue attribute) throws IOException {
		// reset returns the stream to its mark, so each call reads from the same base no matter
		// what earlier reads consumed.
		stream.reset();
		checkRange(stream, offset, size);
		final byte[] b = new byte[size];
		stream.skip(offset);
		if (stream.read(b, 0, size) == -1) {
			throw new IOException("file is too short");
		} else {
			stream.close();
		}
		final short[] indices;
		final JsonValue format = attribute.get("format");
		// A format of "UNSIGNED_SHORT" or the number 16 selects two bytes per index. Any other
		// format, or none, selects one byte per index.
		if (format != null && ("UNSIGNED_SHORT".equals(format.asString()) || (format.isNumber() && format.asInt() == 16))) {
			indices = new short[size / 2];
			for (int j = 0; j < indices.length; j++) {
				final int i1 = 0xFF & b[j * 2];
				final int i2 = b[j * 2 + 1];
				// Little-endian order: the bytes 0x34 0x12 give 0x1234. Only the low byte needs
				// masking, because the cast drops the sign bits of the high byte. An odd trailing
				// byte is ignored.
				indices[j] = (short) (i2 << 8 | i1);
			}
		} else {
			indices = new short[size];
			for (short j = 0; j < indices.length; j++) {
				// Each byte becomes one index without masking, so 0xC8 yields -56.
				indices[j] = (short) b[j];
			}
		}
		return indices;
	}

	/**
	 * The Integer arguments are unboxed, so passing null throws. Unit 0 disables scaling, and a
	 * failed read returns null.
	 */
	final float[] readFloats(JsonValue currentAttribute, Integer flip, Integer invert, Integer uvIndex) {
		final int size = currentAttribute.getInt("size");
		final int offset = currentAttribute.getInt("offset");
		float[] floats = null;
		try {
			floats = readFloatAttribute(asset.pages[asset.pageHeight], offset, size, flip, invert, uvIndex, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return floats;
	}

	/**
	 * Decodes size / 4 little-endian floats. uvIndex is the number of floats per vertex, and
	 * currentVertex tracks which vertex float i belongs to. Negative flip or invert disables that
	 * adjustment.
	 */
	static float[] readFloatAttribute(ByteArrayInputStream stream, int offset, int size, int flip, int invert, int uvIndex, int unit) throws IOException {
		stream.reset();
		checkRange(stream, offset, size);
		final byte[] data = new byte[size];
		stream.skip(offset);
		if (stream.read(data, 0, size) == -1) {
			throw new IOException("file is too short");
		} else {
			stream.close();
		}
		final float[] floats = new float[size / 4];
		int currentVertex = 0;
		for (int i = 0; i < floats.length; i++) {
			final int i1 = 0xFF & data[i * 4];
			final int i2 = 0xFF & data[i * 4 + 1];
			final int i3 = 0xFF & data[i * 4 + 2];
			final int i4 = 0xFF & data[i * 4 + 3];
			// For example, the bytes 00 00 80 3F assemble to 0x3F800000, which is 1.0f.
			floats[i] = Float.intBitsToFloat(i1 | (i2 << 8) | (i3 << 16) | (i4 << 24));
			// Matches component flip + 1 within each vertex: with uvIndex 8 and flip 5, floats 6,
			// 14 and 22 are negated. The order is flip, then invert, then unit scaling, so a
			// component hit by both flip and invert becomes 1 + v.
			if (flip >= 0 && ((i - (uvIndex * currentVertex)) == (flip + 1))) {
				floats[i] *= -1;
			}
			if (invert >= 0 && (i - (uvIndex * currentVertex)) == (invert + 1)) {
				floats[i] = 1 - floats[i];
			}
			if (unit != 0) {
				// unit selects MaterialMode.values()[unit - 1]. Only the two listed modes scale
				// the value; other modes leave it unchanged.
				switch (MaterialMode.values()[unit - 1]) {
					case MaterialMode.MODE_REFLECTIVE:
						floats[i] *= 1000;
						break;
					case MaterialMode.MODE_SHADOWED:
						floats[i] *= 25.4f;
						break;
				}
			}
			// Advances the vertex counter after every uvIndex floats. A uvIndex of zero throws
			// ArithmeticException.
			if ((i + 1) % uvIndex == 0) {
				currentVertex++;
			}
		}
		return floats;
	}

	private static void checkRange(ByteArrayInputStream stream, int offset, int size) throws IOException {
		final int available = stream.available();
		// Comparing size with available - offset avoids overflowing offset + size. For example,
		// with 100 bytes available, offset 90 and size 20 fails because 20 > 10.
		if (offset < 0 || size < 0 || offset > available || size > available - offset) {
			throw new IOException("file is too short");
		}
	}

	static void appendFloats(float[] array, MeshData mesh) {
		float[] floats = new float[mesh.vertices.length + array.length];
		System.arraycopy(mesh.vertices, 0, floats, 0, Math.min(mesh.vertices.length, floats.length));
		mesh.vertices = floats;
		// The result is the old vertices followed by array.
		System.arraycopy(array, 0, mesh.vertices, mesh.vertices.length - array.length, array.length);
	}

	/**
	 * Also sets mesh.attributes from flags. Each offset is the float position of a
	 * texture-coordinate set within one vertex, or -1 if that set is absent. Position(3),
	 * normal(3), uv0(2), uv1(2) gives uv0Index 6, uv1Index 8 and numComponent 10.
	 */
	static HashMap<String, Integer> computeAttributeOffsets(int flags, MeshData mesh) {
		int stride = 0;
		int uv0Offset = -1;
		int uv1Offset = -1;
		int uv0Cursor = 0;
		int uv1Cursor = 0;
		mesh.attributes = IndexedGeometryParser.VertexFormats.fromFlags(flags);
		for (VertexFormat attribute : mesh.attributes) {
			if (attribute.usage != VertexAttributes.Usage.TextureCoordinates) {
				uv0Cursor += attribute.components;
				uv1Cursor += attribute.components;
			} else {
				// Each texture set's components are added only to the other set's cursor, so its
				// own offset counts just the attributes in front of it.
				if (attribute.index == 0) {
					uv1Cursor += attribute.components;
					uv0Offset = uv0Cursor;
				} else {
					uv0Cursor += attribute.components;
					uv1Offset = uv1Cursor;
				}
			}
			stride += attribute.components;
		}
		final HashMap<String, Integer> uvOffsets = new HashMap<>();
		uvOffsets.put("uv0Index", uv0Offset);
		uvOffsets.put("uv1Index", uv1Offset);
		uvOffsets.put("numComponent", stride);
		return uvOffsets;
	}

	/**
	 * Uses the first material whose first name equals uid. The uvIndexes map must contain
	 * "uv1Index", because it is unboxed.
	 */
	static void applyDoubleSided(String uid, ModelData model, HashMap<String, Integer> uvIndexes, JsonValue currentMat) {
		Material2 m = null;
		for (Material2 mat : model.materials) {
			if (mat.names.get(0).equals(uid)) {
				m = mat;
				break;
			}
		}
		if (m != null) {
			m.twoSided = currentMat.getBoolean("doubleSided", false);
			// With no second texture-coordinate set, the first diffuse texture is pointed at set
			// 0.
			if (uvIndexes.get("uv1Index") < 0) {
				EmbeddedTexture diffuse = null;
				if (m.textures != null) {
					Iterator textures = m.textures.createIterator();
					while (textures.hasNext()) {
						Attribute texture = (Attribute) textures.next();
						if (texture.type == Attribute.TextureType.DIFFUSE) {
							diffuse = (EmbeddedTexture) texture;
							break;
						}
					}
				}
				if (diffuse != null) {
					diffuse.index = 0;
				}
			}
		}
	}

	static void applyTransform(Node2 node, JsonValue current) {
		// Without a "matrix" entry, the freshly constructed Matrix42 is decomposed.
		final JsonValue t = current.get("matrix");
		Matrix42 transform = new Matrix42();
		if (t != null) {
			transform.set(new float[] { t.getFloat(0), t.getFloat(1), t.getFloat(2), t.getFloat(3), t.getFloat(4), t.getFloat(5), t.getFloat(6), t.getFloat(7), t.getFloat(8), t.getFloat(9), t.getFloat(10), t.getFloat(11), t.getFloat(12), t.getFloat(13), t.getFloat(14), t.getFloat(15) });
		}
		// Each scale axis is the length of a triple of matrix entries; when the two off-diagonal
		// entries are zero, it is the absolute diagonal entry. For example, values[0]=3 and
		// values[4]=4 give scale.x = 5.
		node.scale = new Vector32((FloatMath.isZero(transform.values[4]) && FloatMath.isZero(transform.values[8]))
				? Math.abs(transform.values[0])
				: (float) Math.sqrt(transform.values[0] * transform.values[0] + transform.values[4] * transform.values[4] + transform.values[8] * transform.values[8]),
				(FloatMath.isZero(transform.values[1]) && FloatMath.isZero(transform.values[9]))
						? Math.abs(transform.values[5])
						: (float) Math.sqrt(transform.values[1] * transform.values[1] + transform.values[5] * transform.values[5] + transform.values[9] * transform.values[9]),
				(FloatMath.isZero(transform.values[2]) && FloatMath.isZero(transform.values[6]))
						? Math.abs(transform.values[10])
						: (float) Math.sqrt(transform.values[2] * transform.values[2] + transform.values[6] * transform.values[6] + transform.values[10] * transform.values[10]));
		// The translation is whatever the matrix maps the (byte) 0 vector to.
		node.translation = transform.apply(new Vector32((byte) 0));
		// The 3x3 determinant gates the mirror check. Any matrix below 0.999 qualifies, including
		// a uniform scale of 0.5 (determinant 0.125).
		if ((transform.values[0] * transform.values[5] * transform.values[10]
				+ transform.values[4] * transform.values[9] * transform.values[2]
				+ transform.values[8] * transform.values[1] * transform.values[6]
				- transform.values[0] * transform.values[9] * transform.values[6]
				- transform.values[4] * transform.values[1] * transform.values[10]
				- transform.values[8] * transform.values[5] * transform.values[2]) <= 0.999f) {
			final Vector32 column0 = transform.getColumn(0, new Vector32((byte) 0));
			// An axis within 0.001 of pointing backwards gets a negative scale, and its diagonal
			// entry is flipped so the rotation below sees it unmirrored.
			if ((column0.x > -Vector32.X.x - 0.001f) && (column0.x < -Vector32.X.x + 0.001f)) {
				node.scale.x = -node.scale.x;
				transform.values[0] = -transform.values[0];
			}
			final Vector32 column1 = transform.getColumn(1, new Vector32((byte) 0));
			if ((column1.y > -Vector32.Y.y - 0.001f) && (column1.y < -Vector32.Y.y + 0.001f)) {
				node.scale.y = -node.scale.y;
				transform.values[5] = -transform.values[5];
			}
			final Vector32 column2 = transform.getColumn(2, new Vector32((byte) 0));
			if ((column2.z > -Vector32.Z.z - 0.001f) && (column2.z < -Vector32.Z.z + 0.001f)) {
				node.scale.z = -node.scale.z;
				transform.values[10] = -transform.values[10];
			}
		}
		final Quaternion2 rot = new Quaternion2();
		// These normalise out the same triples used for scale; a zero-length triple yields
		// infinity and then NaN entries.
		final float invXs = 1 / Vector32.lengthOf(
				transform.values[0], transform.values[4], transform.values[8]);
		final float invYs = 1 / Vector32.lengthOf(
				transform.values[1], transform.values[5], transform.values[9]);
		final float invZs = 1 / Vector32.lengthOf(
				transform.values[2], transform.values[6], transform.values[10]);

		final float m00 = transform.values[0] * invXs;
		final float m01 = transform.values[4] * invXs;
		final float m02 = transform.values[8] * invXs;
		final float m10 = transform.values[1] * invYs;
		final float m11 = transform.values[5] * invYs;
		final float m12 = transform.values[9] * invYs;
		final float m20 = transform.values[2] * invZs;
		final float m21 = transform.values[6] * invZs;
		final float m22 = transform.values[10] * invZs;

		// This branches on the trace, then on the largest diagonal entry, so the square root
		// always takes a value of at least 1. That keeps the division by s away from zero. The
		// components are stored in this class's own slot order (z first in the trace case), so
		// keep each branch's assignments together when editing.
		float trace = m00 + m11 + m22;
		float s;
		// For the identity matrix the trace is 3, so s = 2, rot.z = 1 and x, y, w end at 0. Across
		// all four branches, rot.z holds the scalar part and rot.w the third axis term.
		if (trace >= 0) {
			s = (float) Math.sqrt(trace + 1);
			rot.z = 0.5f * s;
			s = 0.5f / s;
			rot.x = (m21 - m12) * s;
			rot.y = (m02 - m20) * s;
			rot.w = (m10 - m01) * s;
		} else if ((m00 > m11) && (m00 > m22)) {
			s = (float) Math.sqrt(1.0 + m00 - m11 - m22); // |x| >= .5 && x >= 0
			rot.x = 0.5f * s;
			s = 0.5f / s;
			rot.y = (m10 + m01) * s;
			rot.w = (m02 + m20) * s;
			rot.z = (m21 - m12) * s;
		} else if (m11 > m22) {
			s = (float) Math.sqrt(1.0 + m11 - m00 - m22); // |y| >= .5 && y >= 0
			rot.y = 0.5f * s;
			s = 0.5f / s;
			rot.x = (m10 + m01) * s;
			rot.w = (m21 + m12) * s;
			rot.z = (m02 - m20) * s;
		} else {
			s = (float) Math.sqrt(1.0 + m22 - m00 - m11);
			rot.w = 0.5f * s;
			s = 0.5f / s;
			rot.x = (m02 + m20) * s;
			rot.y = (m21 + m12) * s;
			rot.z = (m10 - m01) * s;
		}
		node.rotation = rot;
	}

	/**
	 * Fills a "Model3D" node, for instance with createMeshPart or addPrimitive; parseNode sets no
	 * parts or children for it.
	 */
	protected abstract void readNodeType(ModelData model, JsonValue current, Node2 node);
}
