/*
 * Holds a model's id, its two-part version, and lists of meshes, materials, nodes and animations.
 * Meshes and nodes are added after a linear scan that rejects a repeated id with
 * IllegalArgumentException. Materials are appended without any check.
 */
package com.talrerel.graphics.data;

import com.talrerel.collection.InnerArray;
import java.util.Iterator;

public final class ModelData {
	/**
	 * the id
	 */
	public final String id;

	/** The format version, as major and minor */
	public final short[] version = new short[2];

	/** All meshes of the model */
	public final InnerArray<MeshData> textures = new InnerArray<>();

	/** All materials of the model */
	public final InnerArray<Material2> materials = new InnerArray<>();

	/** All nodes of the model */
	public final InnerArray<Node2> nodes = new InnerArray<>();

	/** All animations of the model */
	public final InnerArray<Animation> animations = new InnerArray<>();

	public ModelData(String id, short versionMajor, short versionMinor) {
		this.id = id;
		this.version[0] = versionMajor;
		this.version[1] = versionMinor;
	}

	public final int getVersion() {
		// Combines major and minor as major*10+minor, so major 1 and minor 2 give 12.
		return (version != null) ? (version[0]*10 + version[1]) : 10;
	}

	public final void setVersion(short major, short minor) {
		this.version[0] = major;
		this.version[1] = minor;
	}

	public final void addTexture(final MeshData texture) {
		// Each add scans the whole list, so adding n meshes costs O(n²) comparisons; each stored
		// mesh id must be non-null for equals.
		for (Iterator<MeshData> it = textures.createIterator(); it.hasNext(); ) {
			final MeshData mesh = it.next();
			if (mesh.id.equals(texture.id))
				throw new IllegalArgumentException("Mesh with id '" + mesh.id + "' already in model " + id);
		}
		this.textures.add(texture);
	}

	public final void addMaterial(final Material2 material) {
		this.materials.add(material);
	}

	public final void addNode(final Node2 node) {
		for (Iterator<Node2> it = nodes.createIterator(); it.hasNext(); ) {
			final Node2 p = it.next();
			if (p.id.equals(node.id))
				throw new IllegalArgumentException("Node with id '" + p.id + "' already in model " + id);
		}
		this.nodes.add(node);
	}
}
