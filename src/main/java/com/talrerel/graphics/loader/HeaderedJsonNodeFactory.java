/*
 * Reads the "materials" array of a JSON model into Material2 objects and adds each one to the
 * ModelData. Texture maps are referenced by integer position in the root "textures" array. Each
 * texture points through "images" to a byte range inside a binary page of the TextureAtlas, and
 * createTexture resolves that chain after the base class builds the texture. UV transforms are
 * read as nine-float arrays.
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
 * Reads materials whose textures point to images stored in binary pages of the atlas.
 **/
public final class HeaderedJsonNodeFactory extends AbstractTextureParser {

    @Override
    final Matrix3Rotation parseUvTransform(final JsonValue map) {
        // Copies elements 0 to 8 into the matrix in array order; an array shorter than nine makes
        // getFloat throw.
        return new Matrix3Rotation(new float[]{
                map.getFloat(0), map.getFloat(1), map.getFloat(2),
                map.getFloat(3), map.getFloat(4), map.getFloat(5),
                map.getFloat(6), map.getFloat(7), map.getFloat(8)
        });
    }

    @Override
    public final void parse(final ModelData model, final JsonValue root, final TextureAtlas responseAtlas) {

        final JsonValue materials = root.get("materials");
        if(materials != null) {
            JsonValue entry = materials.child();
            // Position in the array, used only to make material names unique.
            int index = 0;

            while(entry != null) {
                final Material2 material = new Material2();

                final String name = entry.getString("name", null);
                material.textures = new InnerArray<>();

                material.names = new InnerArray<>();
                // A name "wood" at position 2 becomes "wood-2"; an entry without a name becomes
                // "material-2".
                if(name != null)
                    material.names.add(name + "-" + index);
                else
                    material.names.add("material-" + index);

                // Only Phong materials are read; other types are left at their defaults
                final String typeString = entry.getString("type");
                // Any other type string matches no case and leaves the material with only its
                // name; a missing "type" key makes getString throw.
                switch(typeString) {
                    case "PointBasic":
                        break;
                    case "LineBasic":
                        break;
                    case "MeshBasic":
                        break;
                    case "Phong":
                        material.type = Material2.MaterialType.PHONG;

                        JsonValue field = entry.get("color");
                        if(field != null)
                            material.diffuse = new SimpleQuaternion(field.getFloat(0), field.getFloat(1), field.getFloat(2), 1.0f);

                        field = entry.get("opacity");
                        if(field != null)
                            material.opacity = field.asFloat();

                        field = entry.get("specular");
                        if(field != null)
                            material.specular = new SimpleQuaternion(field.getFloat(0), field.getFloat(1), field.getFloat(2), 1.0f);

                        field = entry.get("shininess");
                        if(field != null && !entry.getBoolean("shininessInSpecMap", false))
                            material.shininess = field.asFloat() / 255.0f;

                        final JsonValue uvOperator0 = entry.get("uv0Transform");
                        final JsonValue uvOperator1 = entry.get("uv1Transform");

                        // The UV set 0 matrix is shared by the diffuse, normal and specular maps;
                        // the set 1 matrix is used only by the light map. Each stays null when its
                        // key is absent.
                        final Matrix3Rotation uvMatrix0 = uvOperator0 != null ? parseUvTransform(uvOperator0) : null;
                        final Matrix3Rotation uvMatrix1 = uvOperator1 != null ? parseUvTransform(uvOperator1) : null;

                        JsonValue refIndex;
                        refIndex = entry.get("diffuseMap");
                        if(refIndex != null) {
                            // The map value is a position in the root "textures" array.
                            final JsonValue textureEntry = root.get("textures").get(refIndex.asInt());
                            material.textures.add(createTexture(textureEntry, root, uvMatrix0, Attribute.TextureType.DIFFUSE, 0, responseAtlas));
                            // White diffuse lets the map colors show through unchanged, with or
                            // without a "color" field.
                            material.diffuse = new SimpleQuaternion(1.0f, 1.0f, 1.0f, 1.0f);
                        }

                        refIndex = entry.get("lightMap");
                        if(refIndex != null) {
                            final JsonValue textureEntry = root.get("textures").get(refIndex.asInt());
                            // Passes index 1 together with uvMatrix1, where the other maps pass 0.
                            material.textures.add(createTexture(textureEntry, root, uvMatrix1, Attribute.TextureType.LIGHT_MAP, 1, responseAtlas));
                        }

                        refIndex = entry.get("envMap");
                        if(refIndex != null) {
                            final JsonValue textureEntry = root.get("textures").get(refIndex.asInt());
                            // No UV transform is passed for the environment map.
                            material.textures.add(createTexture(textureEntry, root, null, Attribute.TextureType.REFLECTION, 0, responseAtlas));
                        }

                        refIndex = entry.get("normalMap");
                        if(refIndex != null) {
                            final JsonValue textureEntry = root.get("textures").get(refIndex.asInt());
                            material.textures.add(createTexture(textureEntry, root, uvMatrix0, Attribute.TextureType.NORMAL, 0, responseAtlas));
                        }

                        refIndex = entry.get("specularMap");
                        if(refIndex != null) {
                            final JsonValue textureEntry = root.get("textures").get(refIndex.asInt());
                            material.textures.add(createTexture(textureEntry, root, uvMatrix0, Attribute.TextureType.SPECULAR, 0, responseAtlas));
                        }

                        break;
                    case "Physical":
                        break;
                }

                entry = entry.next();
                index++;
                // Every entry is added in array order, whatever its type. Maps appear in textures
                // in the order diffuse, light, environment, normal, specular.
                model.addMaterial(material);
            }
        }
    }

    @Override
    public final EmbeddedTexture createTexture(final JsonValue entry, final JsonValue root, final Matrix3Rotation UVMatrix, final int type, final int index, final TextureAtlas atlas) {
        // The base class builds the texture first, and the fields below are then filled from this
        // JSON.
        final EmbeddedTexture texture = super.createTexture(entry, root, UVMatrix, type, index, atlas);

        // Missing filters become "LINEAR", not the mipmapped default declared on EmbeddedTexture.
        texture.minFilter = entry.getString("minFilter", "LINEAR");
        texture.magFilter = entry.getString("magFilter", "LINEAR");

        texture.uWrap = entry.getString("uWrap", "REPEAT");
        texture.vWrap = entry.getString("vWrap", "REPEAT");

        // "image" indexes the root "images" array, whose entry names the page and the byte range.
        final JsonValue imageEntry = root.get("images").get(entry.getInt("image"));
        // "binary" selects both the atlas page stream and, below, that page's key.
        texture.stream = atlas.getPage(imageEntry.getInt("binary"));
        texture.byteOffset = imageEntry.getInt("byteOffset");
        texture.byteLength = imageEntry.getInt("byteLength");
        // Binary 1 with offset 0 and length 2048 yields the key of page 1 followed by
        // "__offset:0;length:2048".
        texture.path = atlas.keys.get(imageEntry.getInt("binary")) + "__offset:" + texture.byteOffset + ";length:" + texture.byteLength;
        texture.name = imageEntry.getString("name", "");
        texture.format = imageEntry.getString("format", "jpg");

        return texture;
    }
}
