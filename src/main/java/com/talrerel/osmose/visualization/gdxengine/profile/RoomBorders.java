/*
 * Builds backdrop panels around a rail profile: a 2000-wide wall on each side, a floor in the
 * shadow material and, when positionY is below 2500, a back panel that fills the height up to
 * 2500.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.assets.json.ModelAsset;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.poi.Panel;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;

public final class RoomBorders extends NodeGroup {
   private final RailProfile config;

   public RoomBorders(RailProfile configuration) {
      this.config = configuration;
      // Both walls and the back panel are placed at this depth plus 18; it comes from -positionZ
      // and half the top rail's x extent.
      float h = -this.config.positionZ + ModelAsset.bounds(this.config.topRailParts).x / 2.0F;
      Panel right = new Panel(2000.0F, this.config.positionY, this.config.materials.accentMaterial);
      right.rotateAxis(Vector3.X, -90.0F, true);
      // The wall centre sits 1000 beyond half of positionX, so its inner edge meets the profile
      // edge; positionX 3000 puts the centre at 2500 and the wall spans 1500 to 3500.
      right.translate(new Vector3(this.config.positionX * 0.5F + 1000.0F, this.config.positionY * 0.5F, h + 18.0F), true);
      Panel left = new Panel(2000.0F, this.config.positionY, this.config.materials.accentMaterial);
      left.rotateAxis(Vector3.X, -90.0F, true);
      left.translate(new Vector3(-(this.config.positionX * 0.5F) - 1000.0F, this.config.positionY * 0.5F, h + 18.0F), true);
      // The floor reaches 2000 past each side and 3000 past positionZ, and sits 5 below zero.
      Panel floor = new Panel(this.config.positionX + 4000.0F, this.config.positionZ + 3000.0F, this.config.materials.shadowMaterial);
      floor.translate(new Vector3(0.0F, -5.0F, -this.config.positionZ + (this.config.positionZ + 3000.0F) * 0.5F), true);
      this.addChild(left);
      this.addChild(right);
      this.addChild(floor);
      if(this.config.positionY < 2500.0F) {
         // positionY 2000 leaves 500 missing, so the back panel is 500 high and centred at y 2250,
         // covering 2000 to 2500.
         float missingApSpace = 2500.0F - this.config.positionY;
         Panel back = new Panel(this.config.positionX + 4000.0F, missingApSpace, this.config.materials.accentMaterial);
         back.rotateAxis(Vector3.X, -90.0F, true);
         back.translate(new Vector3(0.0F, this.config.positionY + missingApSpace * 0.5F, h + 18.0F), true);
         this.addChild(back);
      }

   }

   @Override
   public final OrientedBox getMinBounds() {
      return null;
   }
}
