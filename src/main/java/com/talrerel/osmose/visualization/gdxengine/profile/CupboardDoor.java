/*
 * Builds a door profile node attached to one male anchor slot. The node holds a panel extruded
 * from the rail profile, a horizontal rail panel, and the parts produced by ProfileLayout. The
 * deprecated constructor takes the structure type and anchor name directly. The other loads a
 * ModelData structure file and an AnchorGroup JSON, checks them, creates materials and derives the
 * structure type from the model id. Both then call fitAtelierLength before buildParts, because the
 * first rewrites the shared RailProfile's length and offsetX and the second reads them.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.assets.json.ModelAsset;
import com.talrerel.assets.json.ModelData;
import com.talrerel.extrusion.ExtrusionFactory;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.c.a.slots.LocationList;
import com.talrerel.osmose.visualization.gdxengine.commands.AbstractModelCommand;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;

import java.io.File;
import java.util.regex.Matcher;

public final class CupboardDoor extends AnchoredPoint {
   /**
    * Shared with the caller and modified by fitAtelierLength, so later users of the same
    * RailProfile see the adjusted length and offset.
    */
   private final RailProfile railProfile;
   private final CupboardDoor.StructureType structType;

   @Deprecated
   public CupboardDoor(RailProfile config, CupboardDoor.StructureType structType, long id, Array<Vector32> parts, String anchorName, String label, String name) {
      // offsetY is passed as the panel width and offsetX as its depth; this form extrudes the
      // given parts rather than config.profileParts.
      super(new PanelModel(config.offsetY, config.offsetX, parts, ModelAsset.oriented(parts, ExtrusionFactory.Orientation.CLOCKWISE), config.materials.secondaryMaterial, null), id, label, -1L, name);
      this.railProfile = config;
      this.structType = structType;
      // Must run before buildParts, which lays out the rail from config.length and config.offsetX.
      this.fitAtelierLength(config);
      this.buildParts(anchorFromName(anchorName));
      this.fixed2 = true;
   }

   public CupboardDoor(RailProfile config, File structureFile, File anchorFile, long id, String label, long timestamp, String name) {
      super(new PanelModel(config.offsetY, config.offsetX, config.profileParts, ModelAsset.oriented(config.profileParts, ExtrusionFactory.Orientation.CLOCKWISE), config.materials.secondaryMaterial, null), id, label, timestamp, name);
      this.railProfile = config;
      // Separators are turned into forward slashes before the paths are used as asset keys.
      String structurePath = structureFile.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
      String anchorPath = anchorFile.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
      if(structurePath != null && !structurePath.isEmpty()) {
         if(anchorPath != null && !anchorPath.isEmpty()) {
            AssetDisposer.secondaryAssets.load(structurePath, ModelData.class);
            // Blocks until the load completes, so the get below can return the loaded data.
            AssetDisposer.secondaryAssets.finishLoading();
            ModelData modelData = (ModelData)AssetDisposer.secondaryAssets.get(structurePath);
            // The structure is accepted only with a non-null id and at least one material.
            if(modelData != null && modelData.id != null && modelData.materials.size != 0) {
               AnchorGroup anchorGroup = AbstractModelCommand.createJson().fromJson(AnchorGroup.class, Gdx.files.absolute(anchorPath));
               // Exactly one male anchor value is required; buildParts uses only that first value.
               if(anchorGroup != null && anchorGroup.male != null && anchorGroup.male.values.size == 1) {
                  ProfileMaterials scope = this.railProfile.materials;
                  // Materials are created before buildParts, which reads materials.get(0) for
                  // atelier doors.
                  scope.createMaterials(modelData.materials);
                  // The id is upper-cased to match a constant, so "struct_atelier" becomes
                  // STRUCT_ATELIER; an id with no matching constant makes valueOf throw.
                  this.structType = CupboardDoor.StructureType.valueOf(modelData.id.toUpperCase());
                  this.fitAtelierLength(config);
                  this.buildParts(anchorGroup);
                  this.fixed2 = true;
               } else {
                  throw new RailProfile.ProfileException("Cupboard door anchor file not conform : no male anchor");
               }
            } else {
               throw new RailProfile.ProfileException("Cupboard door structure file not confrom");
            }
         } else {
            throw new RailProfile.ProfileException("Cupboard door anchor file empty or null");
         }
      } else {
         throw new RailProfile.ProfileException("Cupboard door structure file empty or null");
      }
   }

   /**
    * Sets the length of atelier doors to 600 or 900 and moves offsetX by the amount removed. For
    * example, offsetX 700 and length 1000 fall below 750, so the length becomes 600, the
    * difference is 400 and offsetX drops to 300.
    */
   private void fitAtelierLength(RailProfile config) {
      if(this.structType == CupboardDoor.StructureType.STRUCT_ATELIER) {
         // Atelier doors get a fixed length of 600 or 900; the offset absorbs the difference
         float difference;
         if(config.offsetX < 750.0F) {
            difference = config.length - 600.0F;
            config.length = 600.0F;
            config.offsetX -= difference;
         } else {
            difference = config.length - 900.0F;
            config.length = 900.0F;
            config.offsetX -= difference;
         }

         // The panel built in the super constructor used the old offsetX as depth, so it is
         // replaced with one built from the adjusted values.
         this.removeChild(super.model);
         PanelModel panelModel = new PanelModel(config.offsetY, config.offsetX, config.profileParts, ModelAsset.oriented(config.profileParts, ExtrusionFactory.Orientation.CLOCKWISE), config.materials.secondaryMaterial, null);
         this.addChild(panelModel);
         super.model = panelModel;
      }

   }

   private void buildParts(AnchorGroup anchorGroup) {
      super.setSlotConfig(anchorFromName(anchorGroup.male.values.first()));
      // Resets the model's translation, then turns it upright: 90 degrees about Y, then -90
      // degrees about X.
      this.getModel().translate(Vector3.Zero.cpy(), false);
      this.getModel().rotateAxis(Vector3.Y, 90.0F, true);
      this.getModel().rotateAxis(Vector3.X, -90.0F, true);
      // First centres the node by half the profile offsets, then moves it to the profile's
      // position.
      this.translate(new Vector3(this.railProfile.offsetX * 0.5F, -this.railProfile.offsetY * 0.5F, 0.0F), false);
      this.translate(this.railProfile.position, true);
      // Half the profile's y extent plus the part offset for this profile name gives the height
      // that ProfileLayout receives.
      float height = ModelAsset.bounds(this.railProfile.profileParts).y * 0.5F + RailProfile.createPart(this.railProfile.profileName).y;
      float cupboardDoorWidth = ModelAsset.bounds(this.railProfile.profileParts).y;
      // The rail spans the length minus one profile width at each end; length 900 with a profile
      // 40 deep gives 820.
      PanelModel railPart = new PanelModel(this.railProfile.length - cupboardDoorWidth * 2.0F, this.railProfile.offsetY, this.railProfile.horizontalDoorParts, ModelAsset.oriented(this.railProfile.horizontalDoorParts, ExtrusionFactory.Orientation.CLOCKWISE), this.railProfile.materials.secondaryMaterial, null);
      // The same shift of -offsetX/2 and +offsetY/2 is applied to the rail and to every layout
      // part, cancelling the node's own centring.
      railPart.translate(new Vector3(-this.railProfile.offsetX * 0.5F, this.railProfile.offsetY * 0.5F, 0.0F), true);
      railPart.rotateAxis(Vector3.Y.cpy(), -90.0F, true);
      this.addChild(railPart);
      ProfileLayout layout = new ProfileLayout(this.railProfile, this.railProfile.offsetX, this.railProfile.offsetY, this.structType, this.railProfile.traverseDoorParts, height);

      for(SceneGroup headPart : layout.parts) {
         headPart.translate(new Vector3(-this.railProfile.offsetX * 0.5F, this.railProfile.offsetY * 0.5F, 0.0F), true);
         this.addChild(headPart);
      }

      for(SceneGroup headPart : layout.rouletteParts) {
         headPart.translate(new Vector3(-this.railProfile.offsetX * 0.5F, this.railProfile.offsetY * 0.5F, 0.0F), true);
         this.addChild(headPart);
      }

      // For atelier doors, the first profile material is applied to each PanelModel child,
      // including the replacement panel from fitAtelierLength.
      if(this.structType == CupboardDoor.StructureType.STRUCT_ATELIER) {
         for(SceneNode child : this.children) {
            if(child instanceof PanelModel) {
               ((PanelModel)child).applyMaterial(this.railProfile.materials.materials.get(0));
            }
         }
      }

   }

   /**
    * Wraps one name as the single male anchor value; used by the deprecated constructor and by
    * buildParts.
    */
   private static AnchorGroup anchorFromName(String name) {
      AnchorGroup anchorGroup = new AnchorGroup();
      LocationList locationList = new LocationList();
      locationList.values = new Array<>();
      locationList.values.add(name);
      anchorGroup.male = locationList;
      return anchorGroup;
   }

   public static enum StructureType {
      STRUCT_PLEIN,
      STRUCT_2H,
      STRUCT_3H,
      STRUCT_TEMPO,
      STRUCT_PIANO,
      STRUCT_MEZZO,
      STRUCT_ATELIER,
      STRUCT_MELI,
      STRUCT_MELO;

      private StructureType() {
      }
   }

   public static final class DoorSide {
      public static final int LEFT = 1;
      public static final int RIGHT = 2;
      /**
       * Holds both side constants, LEFT=1 and RIGHT=2.
       */
      private static final int[] VALUES = new int[]{1, 2};

      protected DoorSide() {
      }
   }
}
