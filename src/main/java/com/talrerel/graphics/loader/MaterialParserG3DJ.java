/*
 * Reads each child of the root "materials" array into a Material2 and adds it to the model, taking
 * names from an "id" string or array, optional colors, scalar factors, alpha and side flags, and a
 * list of file-based textures. Texture paths are resolved against the name of the TextureBase
 * passed to parse, and that object's loaded and external state also picks the alpha-mode cache key
 * and whether image resolution and dpi are read. parseVector2 and parseColor throw ModelException
 * on arrays of the wrong size.
 */
package com.talrerel.graphics.loader;

import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.math.quaternion.SimpleQuaternion;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.texture.TextureBase;

import java.util.Iterator;

public final class MaterialParserG3DJ   extends ModelLoader<TextureBase, JsonValue>
{


    
    
	/**
	 * Null gives the supplied defaults; any array without exactly two elements throws, so [0.5,
	 * 0.25] yields (0.5, 0.25).
	 */
	public static Vector2 parseVector2 (JsonValue value, float x, float y)
	{
		if (value==null)
			return new Vector2(x,y);
		
		if (value.size!=2)
		{
			throw new ModelException(
					"Material Parser",
					value.name+" Vector size is different of 2"
					);
		}
		return new Vector2(value.getFloat(0), value.getFloat(1));

	}
	
	private static String join(  InnerArray<String>  arr, String sep)
	{
		// An empty array joins to the empty string.
		if(arr.isEmpty() )
			return "";
		final StringBuilder hdl = new StringBuilder(32);
		hdl.append(arr.get(0));
		final Iterator iterator = arr.createIterator();
		while (iterator.hasNext())
		{
			final String str = (String) iterator.next();
			hdl.append(sep);
			hdl.append(str);
		}
		return hdl.toString();
	}
	private static SimpleQuaternion parseColor (final JsonValue color)
	{
		// Fewer than three values throws; values past the third are ignored and alpha is always 1.
		if(color.size<3)
		{
			throw new ModelException(
					"MaterialParserG3DJ",   
					color.name+" color size is different of three."
					);
		}
		return new SimpleQuaternion(color.getFloat(0), color.getFloat(1), color.getFloat(2), 1f);
	}
	@Override
	public final void parse (final ModelData modelData, 
							   final JsonValue      jsonRoot,
							   final TextureBase		urlTexture)
	{
		final JsonValue materials = jsonRoot.get("materials");
		if (materials != null) 
		{
			// Materials are walked as a linked list of children, so each is added in file order.
			for (JsonValue current = materials.child; current != null; current = current.next) 
			{
				final Material2 material = new Material2();
				
				final JsonValue id = current.get("id");
				// An id array gives each string as a name, and a failed conversion is rethrown as
				// ModelException; a lone string gives one name; any other type throws.
				if(id.isArray())
				{
					try
					{
						material.names = new InnerArray<>(id.size);
						material.names.appendArray(id.asStringArray());
					}
					catch (RuntimeException e) 
					{
						throw new ModelException(	this.getClass().getName(), 
											jsonRoot.name+" Material need a valid id array :" + e.getMessage());
					}
				}
				else if(id.isString())
				{
					final String strId = id.asString(); 
					material.names = new InnerArray<>();
					material.names.add(strId);
				}
				else
				{
					throw new ModelException(	this.getClass().getName(), 
											jsonRoot.name+" Material need an id as an Array or a String");
				}
					
				// The type falls back to "default" when absent.
				material.type = parseMaterialType(current.getString("type", "default"));
				
				// Options
				JsonValue color = current.get("diffuse");
				// Each color key is optional; an absent one leaves the field as Material2 sets it.
				if (color != null)
					material.diffuse = parseColor(color);
				
				color = current.get("ambient");
				if (color != null)
					material.ambient = parseColor(color);

				color = current.get("emissive");
				if (color != null)
					material.emissive = parseColor(color);

				color = current.get("specular");
				if (color != null)
					material.specular = parseColor(color);

				color = current.get("reflection");
				if (color != null)
					material.reflection = parseColor(color);

				// Absent shininess is 0, and absent diffuseCoeff, specularCoeff and opacity are 1.
				material.shininess = current.getFloat("shininess", 0f);
				material.metalness = current.getFloat("diffuseCoeff", 1f);
				material.roughness = current.getFloat("specularCoeff", 1f);
				material.opacity = current.getFloat("opacity", 1f);


				final String strAlpha = current.getString("alpha_mode", null);
				// The alpha mode is not stored on the material but in the loader's cache, keyed by
				// all ids joined with "-" when urlTexture is loaded and isExternal() is true, and
				// otherwise by the first id.
				if (strAlpha != null)
					cache.put(/* if model external */ urlTexture.loaded && urlTexture.isExternal() ? 
					/* join all ids */	join(material.names,"-") :
					/* only use the first id */ material.names.get(0) , parseAlphaMode(strAlpha) );
					
				// Absent alpha_mask and double_sided both mean false.
				color = current.get("alpha_mask");
				if (color != null)
					material.transparent = color.asBoolean();
				else
					material.transparent = false;
				
				color = current.get("double_sided");
				if (color != null)
					material.twoSided = color.asBoolean();
				else
					material.twoSided = false;

				JsonValue textures = current.get("textures");
				if (textures != null) 
				{
					for (JsonValue relement = textures.child; relement != null; relement = relement.next) 
					{
						final Attribute texture = new Attribute();

						// Each texture needs an id, a filename and a type, or a ModelException is
						// thrown.
						final String textureId = relement.getString("id", null);
						if (textureId == null){
							throw new ModelException(
											this.getClass().getName(), 
											current.name + " Material's texture has no id.");
						}
						texture.id = textureId;
						
						final String fname = relement.getString("filename", null);
						if (fname == null){
							throw new ModelException(
									this.getClass().getName(), 
											current.name + " Material's Texture "+ texture.id+" needs a filename.");
						}
						// A separator is added only when the base name is non-empty and lacks a
						// trailing slash, and the filename is lowercased, so base "models/car" and
						// "Body.PNG" give "models/car/body.png".
						texture.path = urlTexture.name
									+ (urlTexture.name.isEmpty() || urlTexture.name.endsWith("/") ? "" : "/") 
									+ fname.toLowerCase();

						
						texture.offset = parseVector2(relement.get("uvTranslation"), 0f, 0f);
						texture.scale = parseVector2(relement.get("uvScaling"), 1f, 1f);
						
						final String typeString = relement.getString("type", null);
						if(typeString==null) {
							throw new ModelException(	this.getClass().getName(), 
												"Material's texture "+texture.id+" needs a type.");
						}
						
						// Matching is case-sensitive, so "diffuse" or any unlisted name becomes
						// UNKNOWN rather than an error.
						switch(typeString) {
						case "NONE" : texture.type =  Attribute.TextureType.NONE;
							break;
						case "DIFFUSE" : texture.type = Attribute.TextureType.DIFFUSE;
							break;
						case "EMISSIVE" : texture.type = Attribute.TextureType.EMISSIVE;
							break;
						case "AMBIENT" : texture.type = Attribute.TextureType.AMBIENT;
							break;
						case "SPECULAR" : texture.type = Attribute.TextureType.SPECULAR;
							break;
						case "SHININESS" : texture.type = Attribute.TextureType.SHININESS;
							break;
						case "NORMAL" : texture.type = Attribute.TextureType.NORMAL;
							break;
						case "BUMP" : texture.type = Attribute.TextureType.BUMP;
							break;
						case "TRANSPARENCY" : texture.type = Attribute.TextureType.TRANSPARENCY;
							break;
						case "REFLECTION" : texture.type = Attribute.TextureType.REFLECTION;
							break;
						default : texture.type = Attribute.TextureType.UNKNOWN;
							break;
						}
						
						// UV channel defaults to 0.
						texture.index = relement.getInt("uvMap", 0);						

						// Image resolution and dpi are read only when urlTexture is loaded;
						// otherwise they are left unset here.
						if(urlTexture.loaded) {
							JsonValue sizeTex = relement.get("image_resolution");
							if(sizeTex != null)
								texture.imageResolution = parseVector2(sizeTex, 0f,0f);
							JsonValue dpiTex = relement.get("dpi");
							if(dpiTex != null)
								texture.dpi = dpiTex.asInt();
						}
	
						// The texture list is created on the first texture, so a material without
						// textures keeps whatever list Material2 gives it.
						if(material.textures == null)
							material.textures = new InnerArray<>();
						
						
						material.textures.add(texture);
					}
				}
								
				modelData.addMaterial(material);
			}
		}
	}
}
