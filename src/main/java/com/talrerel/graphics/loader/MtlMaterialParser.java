/*
 * Parses MTL text line by line and builds Material2 objects into the model. Each "newmtl" line
 * creates and registers a new material, and the color, scalar and texture lines that follow apply
 * to it until the next "newmtl". Unknown keywords, comments and blank lines are skipped. Texture
 * lines go through addTexture, which turns the last token into a path and reads optional -s and -o
 * options.
 */
package com.talrerel.graphics.loader;

import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureConfig;
import com.talrerel.texture.TextureSource;
import com.talrerel.math.quaternion.SimpleQuaternion;
import com.talrerel.math.vector.vec2.Vector2;

/**
 * Parser for the MTL material format. It reads the materials information and adds the materials to the model.
 * See ModelLoader.parse(ModelData, Object, TextureSource) for more description.
 */
public final class MtlMaterialParser extends ModelLoader {

  @Override
  public final void parse(final ModelData model, final Object streamData, final TextureSource o) {
    final String file = (String) streamData;
    final TextureConfig source = (TextureConfig) o;
    Material2 material = null;
    // p holds the index of the previous newline, or 0 for the first line, and the loop ends when p
    // becomes -1. For "newmtl a\nKd 1 0 0": e=8, so the line is "newmtl a" and p=8; next e=-1, so
    // the line is "Kd 1 0 0" running to the end, and p=-1 stops the loop. A trailing newline ends
    // the loop through the length check instead.
    for (int p = 0, l = "\n".length(); p >= 0;) {
      final int e = file.indexOf("\n", p + l);
      if (p + l >= file.length()) {
        break;
      }
      // The first line starts at 0, later ones just after the newline. For the last line without a
      // newline, the line runs to the end of the file.
      final String line =
          file.substring(p != 0 ? p + l : p, e == -1 ? file.length() : e);
      p = e;
      // Only a single leading tab is stripped and trimmed; a line that starts with spaces splits
      // into an empty first token and lands in the "" case.
      final String[] tokens =
          (line.isEmpty() || line.charAt(0) != '\t')
              ? line.split("\\s+")
              : line.substring(1).trim().split("\\s+");
      switch (tokens.length > 0 ? tokens[0].toLowerCase() : "") {
        case "":
          continue;
        case "#": // comment
          continue;
        case "newmtl":
          String name;
          if (tokens.length > 1) {
            // "wood.1" becomes "Material__wood_1"; any name containing "shadow" in any case
            // collapses to "Material__Shadow"; a bare "newmtl" gives "default" with no prefix.
            name = tokens[1].replace('.', '_');
            if (!name.contains("Material__")) {
              name = "Material__" + name;
            }
            if (name.toLowerCase().contains("shadow")) {
              name = "Material__Shadow";
            }
          } else {
            name = "default";
          }
          // The material is registered before its properties are filled in, so later lines mutate
          // the object the model already holds.
          model.addMaterial(material = new Material2());
          material.names.add(name);
          material.type = Material2.MaterialType.DEFAULT;
          continue;
        case "kd":
          if (material != null) {
            // diffuse
            material.diffuse = parseColor(tokens);
          }
          continue;
        case "ks":
          if (material != null) {
            // specular
            material.specular = parseColor(tokens);
          }
          continue;
        case "ke":
          if (material != null) {
            // emissive
            material.emissive = parseColor(tokens);
          }
          continue;
        case "d":
          if (material != null) {
            // opacity
            material.opacity = Float.parseFloat(tokens[1]);
          }
          continue;
        case "ns":
          if (material != null) {
            // shininess
            material.shininess = Float.parseFloat(tokens[1]) / 100f;
          }
          continue;
        case "map_kd":
          addTexture(tokens, material, Attribute.TextureType.DIFFUSE, source); // diffuse
          continue;
        case "map_ka":
          addTexture(tokens, material, Attribute.TextureType.AMBIENT, source); // ambient
          continue;
        case "map_ks":
          addTexture(tokens, material, Attribute.TextureType.SPECULAR, source); // specular
          continue;
        case "map_ns":
          addTexture(tokens, material, Attribute.TextureType.SHININESS, source); // shininess
          continue;
        case "map_d":
          // The dissolve map is treated as an alpha mask texture.
          addTexture(tokens, material, Attribute.TextureType.ALPHA_MASK, source); // opacity = alpha mask
          continue;
        case "map_bump":
          addTexture(tokens, material, Attribute.TextureType.NORMAL, source); // normal
          continue;
        case "refl":
        case "map_refl":
          addTexture(tokens, material, Attribute.TextureType.REFLECTION, source); // reflection
          continue;
        default:
          continue;
      }
    }
  }

  private static void addTexture(final String[] tokens, final Material2 material,
                                 final int type, final TextureConfig source) {
    final Attribute attribute = new Attribute();
    // The file name is always the last token, so options placed before it are never mistaken for
    // the path; only the file name is lowercased, never the source prefix.
    attribute.path =
        source.sourceName == null
            ? tokens[tokens.length - 1].toLowerCase()
            : source.sourceName + "/" + tokens[tokens.length - 1].toLowerCase();
    attribute.name = tokens[tokens.length - 1];
    attribute.type = type;
    if (tokens.length > 2) {
      // "map_Kd -s 2 3 tex.png" gives s=1 and a scale of (2, 3); only the two values after each
      // option are read.
      int s = indexOfToken(tokens, "-s");
      int o = indexOfToken(tokens, "-o");
      // Index 0 holds the keyword itself, so only indices above 0 can be a real option.
      if (s > 0) {
        attribute.scale =
            new Vector2(
                Float.valueOf(Float.parseFloat(tokens[s + 1])), Float.valueOf(Float.parseFloat(tokens[s + 2])));
      }
      if (o > 0) {
        attribute.offset =
            new Vector2(
                Float.valueOf(Float.parseFloat(tokens[o + 1])), Float.valueOf(Float.parseFloat(tokens[o + 2])));
      }
    }
    if (material.textures == null) {
      material.textures = new InnerArray<Attribute>();
    }
    material.textures.add(attribute);
  }

  private static int indexOfToken(final String[] tokens, final String toSearch) {
    for (int index = 0, maxLength = tokens.length; index < maxLength; ++index) {
      if (toSearch.equals(tokens[index])) {
        return index;
      }
    }
    return -1;
  }

  private static SimpleQuaternion parseColor(final String[] tokens) {
    float r = Float.parseFloat(tokens[1]);
    float g = Float.parseFloat(tokens[2]);
    float b = Float.parseFloat(tokens[3]);
    // Alpha defaults to 1 when the line gives only three components.
    float a = tokens.length > 4 ? Float.parseFloat(tokens[4]) : 1f;
    return
        new SimpleQuaternion(Float.valueOf(r), Float.valueOf(g), Float.valueOf(b), Float.valueOf(a));
  }
}
