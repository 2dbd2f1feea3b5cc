/*
 * Reads each entry of the root "materials" array into a Material2 named by its position, copying
 * colors, opacity, transparency and shininess, then adding one texture per map key present. Map
 * keys hold indexes into the root "textures" array, and each texture entry points at a byte range
 * of the atlas rather than a file. UV operators are parsed once per material: the uv0 one is
 * shared by the diffuse, normal and specular maps, the uv1 one by the light map, and the
 * refraction map gets none.
 */
package com.talrerel.graphics.loader;

import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.EmbeddedTexture;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.math.matrix.Matrix3Rotation;
import com.talrerel.math.quaternion.SimpleQuaternion;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.texture.TextureSource;

/**
 * Parses materials whose textures are stored as byte ranges inside a {@link TextureAtlas}.
 */
public final class EmbeddedTextureMaterialParser extends AbstractTextureParser {
	@Override
	public final void parse (ModelData modelData,
									JsonValue jsonRoot,
									TextureAtlas embeddedAtlas)
	{
		JsonValue      materials     = jsonRoot.get("materials");
		// A root without "materials" adds nothing to the model.
		if (materials == null)
		{
			return;
		}
		
		for (int i = 0, n = materials.size ; i < n ; i++)
		{
			final JsonValue  current       = materials.get(i);
			final Material2  material      = new Material2();

			// Entries carry no id here, so the third material is named "material-2".
			material.names.add("material-"+i);
			
			material.textures = new InnerArray<>();
			material.type = parseMaterialType(current.getString("type", "phong"));
			
			// Extract raw colors
			JsonValue color = current.get("diffuseColor");
			if (color!=null)
			{
				// Only the first three components are read; alpha is fixed at 1.
				material.diffuse = new SimpleQuaternion(color.getFloat(0), color.getFloat(1), color.getFloat(2), 1f);
			}
			
			color = current.get("opacity");
			if (color!=null)
			{
				material.opacity = color.asFloat();
			}
			
			material.transparent = current.getBoolean("transparent", false);
			
			color = current.get("specularColor");
			if (color!=null)
			{
				material.specular = new SimpleQuaternion(color.getFloat(0), color.getFloat(1), color.getFloat(2), 1f);
			}
			
			color = current.get("shininess");
			// Shininess is skipped when the flag says it lives in the specular map; otherwise it
			// is scaled from 0–255, so 51 becomes 0.2.
			if (color!=null && !current.getBoolean("shininessInSpecMap", false))
			{
				material.shininess = color.asFloat() / 255f;
			}

			color = current.get("uv0Operator");
			JsonValue colorbis = current.get("uv1Operator");

			final Matrix3Rotation uvTransform0;
			if (color!=null)
				uvTransform0 = parseUvTransform(color);
			else
				uvTransform0 = null;
			
			final Matrix3Rotation uvTransform1;
			if (colorbis!=null)
				uvTransform1 = parseUvTransform(colorbis);
			else
				uvTransform1 = null;

			// Extract textures
			JsonValue texture = current.get("diffuseMap");
			if (texture != null) 
			{
				// The map value indexes the root "textures" array, so a map key needs that array
				// and that index to exist.
				final JsonValue  textureJson = jsonRoot.get("textures").get(texture.asInt());
				material.textures.add(createTexture(textureJson, jsonRoot, uvTransform0, Attribute.TextureType.DIFFUSE   , 0, embeddedAtlas));
				// A diffuse map forces the diffuse tint to white so the texture color shows
				// unchanged, whether or not "diffuseColor" was given.
				material.diffuse = new SimpleQuaternion(1f, 1f, 1f, 1f);
			}

			texture = current.get("lightMap");
			if (texture != null) 
			{
				final JsonValue  textureJson = jsonRoot.get("textures").get(texture.asInt());
				// The light map reads UV channel 1 with the uv1 transform; the other maps use
				// channel 0.
				material.textures.add(createTexture(textureJson, jsonRoot, uvTransform1, Attribute.TextureType.AMBIENT   , 1, embeddedAtlas));
			}

			texture = current.get("refractionRatioMap");
			if (texture != null) 
			{
				final JsonValue  textureJson = jsonRoot.get("textures").get(texture.asInt());
				material.textures.add(createTexture(textureJson, jsonRoot, null       , Attribute.TextureType.REFLECTION, 0, embeddedAtlas));
			}

			texture = current.get("normalMap");
			if (texture != null) 
			{
				final JsonValue textureJson = jsonRoot.get("textures").get(texture.asInt());
				material.textures.add(createTexture(textureJson, jsonRoot, uvTransform0, Attribute.TextureType.NORMAL    , 0, embeddedAtlas));
			}

			texture = current.get("specularMap");
			if (texture != null) 
			{
				final JsonValue textureJson = jsonRoot.get("textures").get(texture.asInt());
				material.textures.add(createTexture(textureJson, jsonRoot, uvTransform0, Attribute.TextureType.SPECULAR  , 0, embeddedAtlas));
			}


			// Materials are added in array order.
			modelData.addMaterial(material);
		}
	}
	
	/**
	 * Reads an embedded texture from a JsonValue.
	 */
	@Override
	public final EmbeddedTexture createTexture(final JsonValue  textureJson,
									  final JsonValue  jsonRoot,
									  final Matrix3Rotation uvTransform,
									  final int              type,
									  final int              uvMap,
									  final TextureAtlas	  atlas)
	{
		// The base fills type, UV channel, offset and scale before the byte range is set.
		EmbeddedTexture texture = super.createTexture(textureJson, jsonRoot, uvTransform, type,uvMap, atlas);
		 
		// Embedded parsing
		texture.stream = atlas.pages[atlas.pageWidth];
		// "offset" and "size" have no default, so libGDX's getInt throws when either is absent.
		texture.byteOffset = textureJson.getInt("offset");
		texture.byteLength = textureJson.getInt("size");
		// Path and id are built from the range, so offset 1024 and size 512 give
		// "texture__offset:1024;length:512", and two textures over the same range share one id.
		texture.path = "texture__offset:"+texture.byteOffset+";length:"+texture.byteLength;
		texture.id = texture.path;
		// Format falls back to "jpg" when not given.
		texture.format = textureJson.getString("format", "jpg");
		
		return texture;
	}
}
