/*
 * Turns each entry of a JSON model's "materials" array into a Material2 and appends it to the
 * ModelData. Texture maps are named by string id and looked up as keys of the root "textures"
 * object. createTexture fills in the atlas page stream and byte range after the base class builds
 * the texture. Unlike the headered format, every entry's type is parsed, not only Phong.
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
 * Reads materials whose textures are referenced by uuid and stored in a single atlas page.
 **/
public final class PlainJsonNodeFactory extends AbstractTextureParser {

    @Override
    public final void parse(final ModelData model, final JsonValue root, final TextureAtlas responseAtlas) {

        final JsonValue materials = root.get("materials");
        if(materials != null) {
            JsonValue entry = materials.child();

            while(entry != null) {
                final Material2 material = new Material2();

                // The uuid becomes the material's only name; getString without a default throws if
                // "uuid" is missing.
                material.names.add(entry.getString("uuid"));
                material.textures = new InnerArray<>();

                // A missing type is read as "phong".
                material.type = parseMaterialType(entry.getString("type", "phong"));

                JsonValue field;

                field = entry.get("diffuseColor");
                if(field != null)
                    material.diffuse = new SimpleQuaternion(field.getFloat(0), field.getFloat(1), field.getFloat(2), 1.0f);

                field = entry.get("opacity");
                if(field != null)
                    material.opacity = field.asFloat();

                material.transparent = entry.getBoolean("transparent", false);

                field = entry.get("specularColor");
                if(field != null)
                    material.specular = new SimpleQuaternion(field.getFloat(0) / 2, field.getFloat(1) / 2, field.getFloat(2) / 2, 1.0f);

                field = entry.get("shininess");
                if(field != null && !entry.getBoolean("shininessInSpecMap", false))
                    material.shininess = field.asFloat() / 255.0f;

                final JsonValue uvOperator0 = entry.get("uv0Operator");
                final JsonValue uvOperator1 = entry.get("uv1Operator");

                // uvMatrix0 serves the diffuse, normal and specular maps and uvMatrix1 only the
                // light map; each stays null when its key is absent.
                final Matrix3Rotation uvMatrix0 = uvOperator0 != null ? parseUvTransform(uvOperator0) : null;
                final Matrix3Rotation uvMatrix1 = uvOperator1 != null ? parseUvTransform(uvOperator1) : null;

                String refId;
                // An absent key yields the empty string, which marks the map as not present.
                refId = entry.getString("diffuseMap", "");
                if(!refId.isEmpty()) {
                    // The id is used as a key name in the root "textures" object.
                    final JsonValue textureEntry = root.get("textures").get(refId);
                    material.textures.add(createTexture(textureEntry, root, uvMatrix0, Attribute.TextureType.DIFFUSE, 0, responseAtlas));
                    // White diffuse, whether or not "diffuseColor" was given.
                    material.diffuse = new SimpleQuaternion(1.0f, 1.0f, 1.0f, 1.0f);
                }

                refId = entry.getString("lightMap", "");
                if(!refId.isEmpty()) {
                    final JsonValue textureEntry = root.get("textures").get(refId);
                    material.textures.add(createTexture(textureEntry, root, uvMatrix1, Attribute.TextureType.LIGHT_MAP, 1, responseAtlas));
                }

                refId = entry.getString("envMap", "");
                if(!refId.isEmpty()) {
                    final JsonValue textureEntry = root.get("textures").get(refId);
                    material.textures.add(createTexture(textureEntry, root, null, Attribute.TextureType.REFLECTION, 0, responseAtlas));
                }

                refId = entry.getString("normalMap", "");
                if(!refId.isEmpty()) {
                    final JsonValue textureEntry = root.get("textures").get(refId);
                    material.textures.add(createTexture(textureEntry, root, uvMatrix0, Attribute.TextureType.NORMAL, 0, responseAtlas));
                }

                refId = entry.getString("specularMap", "");
                if(!refId.isEmpty()) {
                    final JsonValue textureEntry = root.get("textures").get(refId);
                    material.textures.add(createTexture(textureEntry, root, uvMatrix0, Attribute.TextureType.SPECULAR, 0, responseAtlas));
                }

                entry = entry.next();
                // Materials are added after advancing, in array order. The texture list order is
                // diffuse, light, environment, normal, specular.
                model.addMaterial(material);
            }
        }
    }

    @Override
    public final EmbeddedTexture createTexture(final JsonValue entry, final JsonValue root, final Matrix3Rotation UVMatrix, final int type, final int index, final TextureAtlas atlas) {
        final EmbeddedTexture texture = super.createTexture(entry, root, UVMatrix, type, index, atlas);

        texture.stream = atlas.pages[atlas.pageWidth];
        // The byte range comes from "offset" and "size" on the texture entry itself; getInt throws
        // if either is missing.
        texture.byteOffset = entry.getInt("offset");
        texture.byteLength = entry.getInt("size");

        // With uuid "a1", offset 0 and size 512, the path is "a1__offset:0;length:512".
        texture.path = entry.getString("uuid", "") + "__offset:" + texture.byteOffset + ";length:" + texture.byteLength;
        texture.name = entry.getString("uuid", "");
        // A texture without "uuid" gets an empty path prefix and name; one without "format" is
        // taken as "jpg".
        texture.format = entry.getString("format", "jpg");

        return texture;
    }
}
