/*
 * Variant of LoadModelCommand for parametric sliding-door furniture. createFurniture turns a
 * ModelGroup into a RailProfile wrapped by a SlidingDoorsModel, and createAccessory builds a
 * CupboardDoor on the rail profile of the parent furniture found by lastTime; both bind textures
 * after building. resetInstance detaches the accessories named by the slot configuration's female
 * anchors, and fillInstance copies option names and tags.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.c.a.slots.AnchorPoint;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelGroup;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.profile.CupboardDoor;
import com.talrerel.osmose.visualization.gdxengine.profile.RailProfile;
import com.talrerel.osmose.visualization.gdxengine.profile.SlidingDoorsModel;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;

import java.io.File;
import java.util.Map;

public final class LoadParamCommand extends LoadModelCommand {

  public LoadParamCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdLoadParam";
  }

  @Override
  public void fillInstance(final FurnitureNode pIns, final Model3D<File> pModel) {
    pIns.setOptionNames(pModel.groupNames);
    pIns.setTags(pModel.keywords);
  }

  @Override
  public void resetInstance(final FurnitureNode pIns) {
    // Either the slot config or its females list may be absent, and then nothing is removed;
    // otherwise each female anchor's entityId names an accessory to remove, with -1L as the second
    // argument.
    if (pIns.getSlotConfig() != null && pIns.getSlotConfig().females != null) {
      for (final AnchorPoint anchor : pIns.getSlotConfig().females) {
        pIns.removeAccessoryByName(anchor.entityId, -1L);
      }
    }
  }

  @Override
  public FurnitureNode createFurniture(final Model3D<File> pIns) {
    // Only a ModelGroup carries width, height, depth, selectedIndex and children; any other
    // Model3D is rejected with GdxRuntimeException.
    if (!(pIns instanceof ModelGroup)) {
      throw new GdxRuntimeException("Not a valid ModelParam instance");
    }

    final ModelGroup<File> railModel = (ModelGroup<File>) pIns;

    final RailProfile profile =
        new RailProfile(
            railModel.width, railModel.height, railModel.depth, railModel.selectedIndex,
            0f, railModel.startTime, railModel.primary, railModel.children, railModel.secondary);
    final SlidingDoorsModel instance = new SlidingDoorsModel(profile, pIns.description);
    bindTextures();
    return instance;
  }

  @Override
  public AnchoredPoint createAccessory(final Model3D<File> pIns) {
    final FurnitureNode foundInstance = context.scene.findItem(pIns.lastTime);

    // The door shares the parent's RailProfile object, so it is built on the same rail dimensions;
    // a missing parent or one that is not a SlidingDoorsModel throws GdxRuntimeException.
    if ((foundInstance instanceof SlidingDoorsModel)) {
      final RailProfile profile = ((SlidingDoorsModel) foundInstance).railProfile;
      final CupboardDoor cupboardDoor =
          new CupboardDoor(profile, pIns.primary, pIns.secondary, pIns.startTime, pIns.title, pIns.endTime,
              pIns.description);
      bindTextures();
      return cupboardDoor;
    } else {
      throw new GdxRuntimeException("Not a valid parentInstanceID : should match a Cupboard instance ID");
    }
  }

  @Override
  public void attachAccessory(
      FurnitureNode pInstance, AnchoredPoint pAccessory,
      Map<AnchoredPoint, FurnitureNode> pAccessoryMap,
      boolean pIsFitting, Model3D.Transform pTransform) throws AccessoryException, AccessoryNoRoomException {
    super.attachAccessory(pInstance, pAccessory, pAccessoryMap, pIsFitting, pTransform);
  }
}
