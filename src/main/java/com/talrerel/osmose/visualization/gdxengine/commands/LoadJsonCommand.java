/*
 * Turns a Model3D whose reference is a model file path into scene objects. createInstance builds a
 * top-level FurnitureNode, addToScene builds an AnchoredPoint and attaches it under the furniture
 * found by lastTime, and loadAssets parses scene data from primary and gives it to that furniture.
 * Both builders normalise the path, load geometry through loadByExtension and read slot and point
 * settings from the secondary JSON in applyParams. Loaders and texture factories all draw on
 * AssetDisposer.secondaryAssets.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.assets.loader.AbstractSceneLoader;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.scene.loader.SceneAssetLoader;
import com.talrerel.texture.factory.AssetManagerTextureFactory;
import com.talrerel.c.a.config.PoiData;
import com.talrerel.texture.StreamedTexture;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.texture.TextureBase;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;

public final class LoadJsonCommand extends AbstractModelCommand<String> {
  public LoadJsonCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdLoadJson";
  }

  @Override
  public void addToScene(
      final Model3D<String> pModel,
      final Map<AnchoredPoint, FurnitureNode> accessoryMap,
      final Array<AnchoredPoint> POIsAddedOutsideScene
  ) throws AccessoryException, AccessoryNoRoomException {
    // Turns platform separators into '/': on Windows the separator is a backslash,
    // quoteReplacement makes the pattern match one literal backslash, and "models\chair.obj"
    // becomes "models/chair.obj"; where the separator is already '/' nothing changes.
    final String filename = pModel.reference.replaceAll(Matcher.quoteReplacement(File.separator), "/");
    GdxBuiltModel builtModel = loadByExtension(filename, pModel);

    final AnchoredPoint furniturePoint =
        new AnchoredPoint(builtModel, pModel.startTime, pModel.title, pModel.endTime, pModel.description, filename);
    // The point is added to the caller's list before it is configured or attached, so it stays
    // listed even if attachAccessory later throws.
    POIsAddedOutsideScene.add(furniturePoint);

    if (pModel.locked) {
      furniturePoint.locked = true;
    }
    if (pModel.hidden) {
      furniturePoint.highlight();
    }
    furniturePoint.mirrored = pModel.mirrored;

    applyParams(furniturePoint, pModel);

    // The parent is found by the model's lastTime and passed to attachAccessory with pIsFitting
    // true and the model's transform.
    final FurnitureNode parentNode = context.scene.findItem(pModel.lastTime);

    resetInstance(furniturePoint);

    // ajustement du point dans la pièce.
    furniturePoint.setOffset(pModel.offset.cpy());

    attachAccessory(parentNode, furniturePoint, accessoryMap, true, pModel.transform);

    furniturePoint.updateLevel();
  }

  @Override
  public void loadAssets(Model3D<String> pModel) {

    LoadedModel modelAssets = null;
    // Scene assets are parsed only when primary data is present; otherwise modelAssets stays null
    // and that null is what the furniture or its sub-groups receive below.
    if (pModel.primary != null) {
      modelAssets = new SceneAssetLoader(new JsonReader(), null).parse(
          pModel.reference, pModel.primary, new AssetManagerTextureFactory(AssetDisposer.secondaryAssets));
      if (pModel.tags != null) {
        modelAssets.addTags(pModel.tags);
      }
    }

    final FurnitureNode furnitureNode = context.scene.findItem(pModel.lastTime);
    // With no furniture for lastTime the parsed assets are dropped and no labels or layer are set.
    if (furnitureNode == null) {
      return;
    }

    // In compact layout every sub-group collected from the furniture receives the same parsed
    // model; otherwise the furniture itself takes it with endTime and visible.
    if (SceneListener.compactLayout) {
      Array<SceneGroup> subGroups = new Array<>();
      furnitureNode.collectElements(subGroups);

      for (final SceneGroup subgroup : subGroups) {
        subgroup.accepts(modelAssets);
      }

    } else {
      // furnitureNode is known to be non-null here, as a missing id returns early above.
      furnitureNode.setLoadedModel(modelAssets, pModel.endTime, pModel.visible);
    }

    if (furnitureNode != null) {
      furnitureNode.setLabelsEnabled(pModel.selected, pModel.endTime, pModel.hovered);
      furnitureNode.setLayer(pModel.layer);
    }
  }

  /**
   * Reads pModel.secondary twice with the shared Json parser, once as an AnchorGroup slot
   * configuration and once as PoiData; applyAxisConversion runs after config is assigned. With
   * secondary null the instance is left untouched, option names and tags included.
   */
  private void applyParams(final FurnitureNode pInstance, final Model3D<String> pModel) {
    if (pModel.secondary != null) {
      pInstance.setSlotConfig(getJson().fromJson(AnchorGroup.class, pModel.secondary));
      pInstance.setOptionNames(pModel.groupNames);
      pInstance.setTags(pModel.keywords);

      pInstance.config = getJson().fromJson(PoiData.class, pModel.secondary);
      pInstance.applyAxisConversion();
    }
  }

  @Override
  public FurnitureNode createInstance(final Model3D<String> pModel) {
    final String filename = pModel.reference.replaceAll(Matcher.quoteReplacement(File.separator), "/");
    final GdxBuiltModel builtModel = loadByExtension(filename, pModel);

    final FurnitureNode instance =
        new FurnitureNode(builtModel, pModel.startTime, pModel.description, filename);
    instance.setOffset(pModel.offset.cpy());
    instance.setTarget(pModel.scale.cpy());
    instance.setOrientation(pModel.orientation);
    instance.fixed = pModel.fixed;
    instance.unit = pModel.unit;
    instance.setMarkerLayout(
        pModel.markerCenter, pModel.xPosition, pModel.yPosition, pModel.zPosition,
        null
    );
    // Labels are shown only when minBounds exists and Geometry.hasZeroComponent finds no zero
    // component in it; a null minBounds keeps them hidden.
    instance.setLabelsVisible((pModel.minBounds != null) && !Geometry.hasZeroComponent(pModel.minBounds),
        instance.getFurnitureId(), true);
    instance.setPivotOffset(pModel.center);

    applyParams(instance, pModel);



    resetInstance(instance);
    applyModelSettings(instance, pModel);
    return instance;

  }

  /** Given model data, assemble a {@link GdxBuiltModel} instance that has been loaded from file,
   * or null when the extension is not supported.
   */
  private static GdxBuiltModel loadByExtension(String inputFileName, Model3D<String> inputScene){

    GdxBuiltModel builtModel = null;
    // The extension is everything from the last dot and is matched case-sensitively: "chair.obj"
    // gives ".obj", but "chair.OBJ" reaches the default and yields null; a name with no dot makes
    // lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
    final String extension = inputFileName.substring(inputFileName.lastIndexOf("."));

    final AbstractSceneLoader loader =
        (AbstractSceneLoader) AssetDisposer.secondaryAssets.getLoader(BuiltModel.class, inputFileName);

    switch (extension) {
      case ".obj":
        builtModel =
            (GdxBuiltModel) loader.load(inputFileName, inputScene.primary,
                new AssetManagerTextureFactory(AssetDisposer.secondaryAssets),
                inputScene.material);
        break;
      case ".bm3":
      // Requires material to be a TextureAtlas whose pages go to the loader; any other material
      // type fails here with ClassCastException.
      case ".3dx":
        builtModel =
            (GdxBuiltModel) loader.load(
                inputFileName, ((TextureAtlas) inputScene.material).pages,
                new AssetManagerTextureFactory(AssetDisposer.secondaryAssets),
                inputScene.material);
        break;
      case ".i3db":
        final StreamedTexture streamedTexture = (StreamedTexture) inputScene.material;
        // The stream is reset before each load, because the same model data can pass through
        // loadByExtension more than once, as both createInstance and addToScene call it.
        streamedTexture.stream.reset();

        builtModel =
            (GdxBuiltModel) loader.load(
                inputFileName, streamedTexture.stream,
                new AssetManagerTextureFactory(AssetDisposer.secondaryAssets),
                inputScene.material);
        break;
      case ".g3dj":
        builtModel =
            (GdxBuiltModel) loader.load(inputFileName, inputScene.primary,
                new AssetManagerTextureFactory(AssetDisposer.secondaryAssets),
                new TextureBase<>(""));
        break;
      default:
        builtModel = null;
        break;
    }

    return builtModel;
  }
}
