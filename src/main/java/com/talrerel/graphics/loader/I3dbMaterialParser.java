/*
 * Reads a count-prefixed block of binary material records from a DataInputStream and adds one
 * Material2 per record to the model. The format version in model.version[0] decides which fields
 * are present: version 3 adds a material type string, version 2 adds an alpha mode string, and
 * from version 2 attributes are identified by name instead of by a numeric key. Each attribute
 * record starts with a class byte that fixes the layout of its payload, and the parser must read
 * exactly that many bytes to stay aligned with the next record. Non-"None" alpha modes go into the
 * inherited cache, keyed by the material's first name.
 */
package com.talrerel.graphics.loader;

import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.Attribute.TextureType;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureBase;
import com.talrerel.texture.TextureSource;
import com.talrerel.math.quaternion.SimpleQuaternion;
import com.talrerel.math.vector.vec2.Vector2;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parser for the i3db model format. It reads the materials information and adds the materials to the model.
 * See ModelLoader.parse(ModelData, Object, TextureSource) for more description.
 */
public final class I3dbMaterialParser extends ModelLoader {

  /**
   * Reads the materials from the input stream. The input stream is expected to be in correct position to begin the
   * parsing of the materials as part of the I3DB format, i.e. the number of materials should be ready to be read.
   */
  @Override
  public final void parse(final ModelData model, final Object streamData, final TextureSource o) {
    // Both casts throw ClassCastException unless the caller passes a DataInputStream and a
    // TextureBase.
    final DataInputStream input = (DataInputStream) streamData;
    final TextureBase tSource = (TextureBase) o;
    try {
      // A record holds a name, an optional type, an optional alpha mode, an attribute count and
      // then the attributes; a count of zero or less adds no materials.
      int count = input.readInt();
      for (int i = 0; i < count; i++) {
        Material2 material = new Material2();

        material.names.add(input.readUTF());
        // Files before version 3 carry no type string, so nothing is read for it and the material
        // falls back to DEFAULT.
        if (model.version[0] >= 3) {
          material.type = parseMaterialType(input.readUTF());
        } else {
          material.type = Material2.MaterialType.DEFAULT;
        }
        String alphaMode;
        if (model.version[0] >= 2) {
          alphaMode = input.readUTF();
          // The key is the name added just above, which is always index 0 because the material is
          // new.
          if (!alphaMode.equals("None")) {
            cache.put(material.names.get(0), parseAlphaMode(alphaMode));
          }
        }

        int fCount = input.readInt();
        for (int k = 0; k < fCount; k++) {
          String attName = null;
          long attkey = -1;

          // Version 2 and later identify an attribute by name, version 1 by a long key; version 0
          // or below aborts the whole parse.
          if (model.version[0] >= 2) {
            attName = input.readUTF();
          } else if (model.version[0] > 0) {
            attkey = input.readLong();
          } else {
            throw new ModelException(getClass().getName(), "unknown version " + model.version[0] + ".");
          }
          // The class byte decides how many bytes follow: 1 and 5 read one float, 2 reads four
          // floats, 4 reads one int, 3 and 6 or 7 read longer texture records.
          byte attclass = input.readByte(); // material attribute class
          SimpleQuaternion color;
          switch (attclass) {
            case 0:
              throw new ModelException("Material Parser I3DB", "unknown material attribute : "
                  + "attclass =" + attclass);
            case 1: // FloatAttribute
              // Exactly one identifier is set: by-name files leave attkey at -1, so the attkey >=
              // 0 guard fails and only the name can match, while by-key files leave attName null,
              // so equals returns false.
              if ((attkey >= 0 && attkey == FloatAttribute.Shininess) || ("shininess".equals(attName))) {
                material.shininess = input.readFloat();
              } else {
                throw new ModelException("Material Parser I3DB", "unknown material float attribute");
              }
              break;
            case 2: // ColorAttribute
              color = new SimpleQuaternion();
              // The stream stores the four color floats in w, x, y, z order, and they are read in
              // that order.
              color.w = input.readFloat();
              color.x = input.readFloat();
              color.y = input.readFloat();
              color.z = input.readFloat();
              if ((attkey >= 0 && attkey == ColorAttribute.Ambient) || ("ambientColor".equals(attName))) {
                material.ambient = color;
              } else if ((attkey >= 0 && attkey == ColorAttribute.Diffuse) || ("diffuseColor".equals(attName))) {
                material.diffuse = color;
              } else if ((attkey >= 0 && attkey == ColorAttribute.Specular) || ("specularColor".equals(attName))) {
                material.specular = color;
              } else if ((attkey >= 0 && attkey == ColorAttribute.Emissive) || ("emissiveColor".equals(attName))) {
                material.emissive = color;
              } else if ((attkey >= 0 && attkey == ColorAttribute.Reflection)
                  || ("reflectionColor".equals(attName))) {
                material.reflection = color;
              } else {
                throw new ModelException("Material Parser I3DB", "color attribute not implemented");
              }
              break;
            case 3: // TextureAttribute
              String texPath = input.readUTF();
              // With a source name of "models" and a path of "Wood.png" the result is
              // "models/wood.png"; no slash is added when the name is empty or already ends with
              // "/".
              if (tSource.name != null) {
                texPath =
                    tSource.name + ((!tSource.name.isEmpty() && !tSource.name.endsWith("/")) ? "/" : "")
                        + texPath.toLowerCase();
              }

              Attribute att = new Attribute();
              att.path = texPath.toLowerCase();

              // This int has no use here, but it is read so that the offset and scale floats that
              // follow line up.
              input.readInt();

              // Offset and scale are each two floats, offset first, and both come before the type
              // check, so an unknown type still consumes its whole payload before the exception.
              att.offset =
                  new Vector2(Float.valueOf(input.readFloat()), Float.valueOf(input.readFloat()));
              att.scale =
                  new Vector2(Float.valueOf(input.readFloat()), Float.valueOf(input.readFloat()));
              if ((attkey >= 0 && attkey == TextureAttribute.Diffuse) || ("diffuseTexture".equals(attName))) {
                att.type = TextureType.DIFFUSE;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Specular)
                  || ("specularTexture".equals(attName))) {
                att.type = TextureType.SPECULAR;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Bump) || ("bumpTexture".equals(attName))) {
                att.type = TextureType.BUMP;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Ambient)
                  || ("ambientTexture".equals(attName))) {
                att.type = TextureType.AMBIENT;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Normal) || ("normalTexture".equals(attName))) {
                att.type = TextureType.NORMAL;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Emissive)
                  || ("emissiveTexture".equals(attName))) {
                att.type = TextureType.EMISSIVE;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Reflection)
                  || ("reflectionTexture".equals(attName))) {
                att.type = TextureType.REFLECTION;

              } else if ((attkey >= 0 && attkey == AlphaMaskAttribute.ALPHA_MASK)
                  || ("alphaMask".equals(attName))) {
                att.type = TextureType.ALPHA_MASK;

              } else if ("none".equals(attName)) {
                att.type = TextureType.NONE;

              } else {
                throw new ModelException("Material Parser I3DB", "texture attribute not implemented");
              }
              // The texture list is created on the first texture, so a material without textures
              // keeps it null.
              if (material.textures == null) {
                material.textures = new InnerArray<Attribute>();
              }
              material.textures.add(att);
              break;
            case 4: // only CullFace
              // The int value is read and discarded; the mere presence of this attribute marks the
              // material as two-sided.
              if ((attkey >= 0 && attkey == IntAttribute.CullFace) || ("cullface".equals(attName))) {
                input.readInt();
                material.twoSided = true;
              } else {
                throw new ModelException("Material Parser I3DB", "unknown material int attribute");
              }
              break;
            case 5: // opacity
              if ((attkey >= 0 && attkey == BlendingAttribute.Type) || ("blended".equals(attName))) {
                material.opacity = input.readFloat();
              } else {
                throw new ModelException("Material Parser I3DB", "unknown material blending attribute");
              }
              break;

            // Classes 6 and 7 share a layout that extends class 3 with flags, a mode int and two
            // mode floats after the offset and scale.
            case 6: // TextureAttribute
            case 7:
              String textureName = input.readUTF();
              String absPath = null;

              // Unlike class 3, only the texture name is lowercased, so the source-name prefix
              // keeps its case; attr.name keeps the original spelling.
              if (tSource.name != null) {
                absPath =
                    tSource.name + ((!tSource.name.isEmpty() && !tSource.name.endsWith("/")) ? "/" : "")
                        + textureName.toLowerCase();
              }

              Attribute attr = new Attribute();
              attr.path = absPath == null ? textureName.toLowerCase() : absPath;
              attr.name = textureName;
              attr.flags = input.readInt();

              attr.offset =
                  new Vector2(Float.valueOf(input.readFloat()), Float.valueOf(input.readFloat()));
              attr.scale =
                  new Vector2(Float.valueOf(input.readFloat()), Float.valueOf(input.readFloat()));
              attr.mode = input.readInt();

              attr.modeValues =
                  new Vector2(Float.valueOf(input.readFloat()), Float.valueOf(input.readFloat()));

              if ((attkey >= 0 && attkey == TextureAttribute.Diffuse) || ("diffuseTexture".equals(attName))) {
                attr.type = TextureType.DIFFUSE;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Specular)
                  || ("specularTexture".equals(attName))) {
                attr.type = TextureType.SPECULAR;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Bump) || ("bumpTexture".equals(attName))) {
                attr.type = TextureType.BUMP;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Ambient)
                  || ("ambientTexture".equals(attName))) {
                attr.type = TextureType.AMBIENT;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Normal) || ("normalTexture".equals(attName))) {
                attr.type = TextureType.NORMAL;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Emissive)
                  || ("emissiveTexture".equals(attName))) {
                attr.type = TextureType.EMISSIVE;

              } else if ((attkey >= 0 && attkey == TextureAttribute.Reflection)
                  || ("reflectionTexture".equals(attName))) {
                attr.type = TextureType.REFLECTION;

              } else if ((attkey >= 0 && attkey == AlphaMaskAttribute.ALPHA_MASK)
                  || ("alphaMask".equals(attName))) {
                attr.type = TextureType.ALPHA_MASK;

              } else if ("none".equals(attName)) {
                attr.type = TextureType.NONE;

              } else {
                throw new ModelException("Material Parser I3DB", "texture attribute not implemented");
              }

              if (material.textures == null) {
                material.textures = new InnerArray<Attribute>();
              }
              material.textures.add(attr);
              break;
            // Class values above 7, and negative ones, fall through here without reading any
            // payload bytes.
            default:
              break;
          }
        }
        // The material is added only after all of its attributes have parsed, so an exception
        // partway through leaves earlier materials in the model but not this one.
        model.addMaterial(material);
      }
    } catch (IOException e) {
      // Truncated input shows up here as an EOFException, which is an IOException, and is wrapped
      // like any other read error.
      throw new ModelException("MaterialParserI3DB", "error in material reading. " + e.getMessage());
    }
  }
}
