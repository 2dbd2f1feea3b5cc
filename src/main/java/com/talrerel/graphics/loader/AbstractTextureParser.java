/*
 * Builds EmbeddedTexture records whose UV offset and scale come from an optional 3×3 matrix, and
 * turns a JSON UV operator (rotate in degrees, scale, offset) into that matrix. Subclasses call
 * parseUvTransform on a material's operator and pass the result to createTexture, which reads the
 * same slots it writes: 0, 1, 3 and 4 for scale, and 6 and 7 for the offset.
 */
package com.talrerel.graphics.loader;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.graphics.data.EmbeddedTexture;
import com.talrerel.math.matrix.Matrix3Rotation;
import com.talrerel.math.vector.vec2.Vector2Base;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.texture.TextureAtlas;

public abstract class AbstractTextureParser
extends ModelLoader<TextureAtlas, JsonValue> 
{
	/**
	 * Creates a texture of the given type, applying the optional UV transform
	 * to its translation and scaling.
	 */
	public EmbeddedTexture createTexture (JsonValue texture, final JsonValue     jsonRoot,
	                                              final Matrix3Rotation      uvTransform,
	                                              final int                  type,
	                                              final int                  uvMap,
	                                              final TextureAtlas	  embeddedSource)
	{
		
		EmbeddedTexture result = new EmbeddedTexture();
		result.type = type;

		// Allocate the default UV mapping to the default channel
		result.offset = new Vector2();
		result.scale = new Vector2(1f, 1f);
		result.index = uvMap;
		
		// With a null transform the texture keeps offset (0, 0) and scale (1, 1).
		if (uvTransform != null) {
			final Vector2Base translation = result.offset;
			// Each offset component is the current offset combined with one pair of matrix slots,
			// plus the translation that parseUvTransform stored in slot 6 or 7.
			Float tx =  translation.dot(uvTransform.values[0], uvTransform.values[3]) + uvTransform.values[6];
			Float ty = 	translation.dot(uvTransform.values[1], uvTransform.values[4]) + uvTransform.values[7];
			translation.set(tx, ty);
			// Each scale is the length of the slot pair that parseUvTransform multiplied by that
			// axis scale; with scale (2, 3) the x pair grows by 2, so scaleX is twice the pair's
			// length before scaling.
			result.scale.set( (float)Math.sqrt(uvTransform.values[0] * uvTransform.values[0] + uvTransform.values[3] * uvTransform.values[3]), //scaleX
					(float)Math.sqrt(uvTransform.values[1] * uvTransform.values[1] + uvTransform.values[4] * uvTransform.values[4]));   //scaleY
			result.scale.setXY(result.scale.x, result.scale.y);
		}

		return result;
	}
	
	Matrix3Rotation parseUvTransform(final JsonValue operator)
	{
		final Matrix3Rotation mat = new Matrix3Rotation();
		// Degrees from JSON become radians; an absent rotate means no rotation.
		mat.rotate(operator.getFloat("rotate", 0) * MathUtils.degRad);
		// A missing scale or offset falls back to (1, 1) or (0, 0), while one that is not two
		// numbers makes parseVector2 throw.
		final Vector2 scale = MaterialParserG3DJ.parseVector2(operator.get("scale"), 1f, 1f);
		// The scale multiplies the rotation terms, so a rotation is kept alongside the scale.
		mat.values[0] *= scale.x;
		mat.values[3] *= scale.x;
		mat.values[1] *= scale.y;
		mat.values[4] *= scale.y;
		final Vector2 offset = MaterialParserG3DJ.parseVector2(operator.get("offset"), 0f, 0f);
		mat.values[6] = offset.x;
		mat.values[7] = offset.y;
		return mat;
	}
}
