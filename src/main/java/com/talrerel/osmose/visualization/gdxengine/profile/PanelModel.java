/*
 * Extrudes cross-section outlines into a panel group. The main outline is extruded along the width
 * with its shadow side down. An optional secondary outline is first moved along Y by the depth
 * plus an offset, then extruded with its shadow side up. The whole group is shifted by half the
 * width and minus half the depth. applyMaterial later overwrites every material on every part in
 * place.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.assets.json.ModelAsset;
import com.talrerel.extrusion.ExtrusionFactory;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneKey;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.ExtrudedProfile;

import java.util.Iterator;

public final class PanelModel extends SceneGroup implements SceneKey {
   private final float width;
   private final float depth;
   private final boolean mirrored;
   private final ExtrusionFactory aoMaterial;
   private final Array<Vector32> profileParts;
   private Array<Vector32> secondaryParts;
   private final Material material;

   public PanelModel(float width, float depth, Array<Vector32> parts, Array<Vector32> secondaryParts, Material material, Vector32 offset) {
      this.width = width;
      this.depth = depth;
      this.mirrored = false;
      // A null offset is replaced with a new Vector32, so the add in the secondary transform
      // always has an operand.
      if(offset == null) {
         offset = new Vector32((byte)0);
      }

      // Each panel loads its own ambient-occlusion texture for the extrusion factory.
      this.aoMaterial = new ExtrusionFactory(new Texture("3d/profiles/materials/ao_uv.jpg"));
      this.profileParts = parts;
      if(secondaryParts != null) {
         // The secondary outline is moved along Y by depth plus offset; with depth 50 it sits 50
         // along Y plus whatever the offset adds.
         this.secondaryParts = ModelAsset.transform(secondaryParts, new Quaternion2(), Vector32.Y.cpy().scl(depth).add(offset));
      }

      this.material = material;
      ExtrudedProfile modelPart = new ExtrudedProfile(this.aoMaterial, this.profileParts, width, ExtrusionFactory.ShadowSide.DOWN, this.material, this.mirrored);
      this.addChild(modelPart);
      modelPart.setScene(this);
      if(this.secondaryParts != null) {
         // Both extrusions share the factory, the width and the material; only the outline and the
         // shadow side differ.
         modelPart = new ExtrudedProfile(this.aoMaterial, this.secondaryParts, width, ExtrusionFactory.ShadowSide.UP, this.material, this.mirrored);
         this.addChild(modelPart);
         modelPart.setScene(this);
      }

      // Width 600 and depth 50 give a shift of (300, -25, 0).
      this.translate(new Vector3(width / 2.0F, -depth / 2.0F, 0.0F), false);
      // Called after all children are added so the new parts are picked up.
      this.refreshParts();
   }

   public final void applyMaterial(Material newMaterial) {
      Iterator<SceneRenderable> partsIterator = super.parts.iterator();

      while(partsIterator.hasNext()) {
         SceneRenderable modelPart = partsIterator.next();
         Iterator<Material> materialIterator = modelPart.getModelInstance().materials.iterator();

         while(materialIterator.hasNext()) {
            Material material = materialIterator.next();
            // Each existing material is cleared and refilled from the new one, and its id is
            // copied, so the part instances keep their own Material objects.
            material.clear();
            material.set(newMaterial);
            material.id = newMaterial.id;
         }
      }

      // Refreshes the parts so the changed materials are used.
      this.refreshParts();
   }
}
