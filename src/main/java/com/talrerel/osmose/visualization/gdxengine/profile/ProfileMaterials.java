/*
 * Builds one libGDX Material per id, in the given order, into the materials list that layouts read
 * by index. Entries 0 to 3 each get a distinct diffuse colour and every later one a grey. All
 * share the same ambient, emissive, specular, reflection and shininess values. The four single
 * Material fields are not assigned here.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.utils.Array;

public final class ProfileMaterials {

  public Material primaryMaterial;
  public Material secondaryMaterial;
  public Material accentMaterial;
  public Material shadowMaterial;
  public Array<Material> materials;

  /**
   * An existing list is cleared and refilled rather than replaced, so code holding the same Array
   * sees the new entries. An empty allIds leaves it empty, and duplicate ids still yield separate
   * Material objects.
   */
  public final void createMaterials(final Array<String> allIds) {
    if (this.materials != null) {
      this.materials.clear();
    } else {
      this.materials = new Array<>();
    }

    int i = 0;

    for (final String matId : allIds) {
      final Array<Material> localM = this.materials;
      // j is the position of matId in allIds and selects the diffuse colour.
      final int j = i++;
      final Material newM = new Material(matId);
      switch (j) {
        case 0:
          newM.set(ColorAttribute.createDiffuse(0.8f, 0.2f, 0.2f, 1.0f));
          break;
        case 1:
          newM.set(ColorAttribute.createDiffuse(0.8f, 0.5f, 0.2f, 1.0f));
          break;
        case 2:
          newM.set(ColorAttribute.createDiffuse(0.5f, 0.8f, 0.2f, 1.0f));
          break;
        case 3:
          newM.set(ColorAttribute.createDiffuse(0.2f, 0.8f, 0.8f, 1.0f));
          break;
        default:
          newM.set(ColorAttribute.createDiffuse(0.3f, 0.3f, 0.3f, 1.0f));
          break;
      }

      newM.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
      newM.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
      newM.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
      newM.set(ColorAttribute.createReflection(0.5f, 0.5f, 0.5f, 1.0f));
      newM.set(new FloatAttribute(FloatAttribute.Shininess, 0.1f));

      localM.add(newM);
    }
  }
}
