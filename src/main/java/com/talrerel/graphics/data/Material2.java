package com.talrerel.graphics.data;

import com.talrerel.collection.InnerArray;
import com.talrerel.math.quaternion.SimpleQuaternion;

/**
 * Describes the graphical aspects of a surface.
 */
public final class Material2 {

	public static enum MaterialType {
		DEFAULT, LAMBERT, PHONG, COOKTORRANCE, VELVET
	}

	/**
	 * the material type
	 */
	public MaterialType type;

	/**
	 * the ambient color
	 */
	public SimpleQuaternion ambient;

	/**
	 * the diffuse color
	 */
	public SimpleQuaternion diffuse;

	/**
	 * the specular color
	 */
	public SimpleQuaternion specular;

	/**
	 * the emissive color
	 */
	public SimpleQuaternion emissive;

	/**
	 * the reflection color
	 */
	public SimpleQuaternion reflection;

	/**
	 * the opacity
	 */
	public float opacity = 1;

	/**
	 * shininess
	 */
	public float shininess;

	/**
	 * metalness
	 */
	public float metalness = 1;

	/**
	 * roughness
	 */
	public float roughness = 1;

	/**
	 * whether the material contains transparency
	 */
	public boolean transparent;

	/**
	 * whether both faces are drawn
	 */
	public boolean twoSided;

	/**
	 * textures
	 */
	public InnerArray<Attribute> textures;

	/**
	 * names
	 */
	public InnerArray<String> names = new InnerArray<>();

}
