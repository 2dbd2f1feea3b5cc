/*
 * Loads furniture, accessories and shades from files on disk for the abstract model command. Each
 * path becomes an absolute path with forward slashes and is loaded synchronously through
 * AssetDisposer.secondaryAssets, and textures are rebound after every model load. A description's
 * secondary file, when present, supplies the slot and point-of-interest configuration for the
 * created node. A shade goes to the item found by lastTime, or to every scene item when none is
 * found.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.assets.loader.AbstractSceneLoader;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.c.a.config.PoiData;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.texture.StreamedTexture;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.texture.TextureBase;

import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.regex.Matcher;

public class LoadModelCommand extends AbstractModelCommand<File> {

  public LoadModelCommand(VisualizationEngine context) {
    super(context);
    name = "CmdLoad";
  }

  /**
   * Reads the secondary JSON file twice, once as AnchorGroup for the slots and once as PoiData for
   * the config, then converts axes. A null instance, a null secondary or an empty path leaves the
   * node untouched.
   */
  public void fillInstance(FurnitureNode instance, Model3D<File> model) {
    if (instance != null) {
      if (model.secondary != null && !model.secondary.getAbsolutePath().isEmpty()) {
        // Replacing File.separator with / gives libGDX one path form, so C:\m\a.json becomes
        // C:/m/a.json.
        final String path =
            model.secondary
                .getAbsolutePath()
                .replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final FileHandle file = Gdx.files.absolute(path);
        instance.setSlotConfig(getJson().fromJson(AnchorGroup.class, file));
        instance.setOptionNames(model.groupNames);
        instance.setTags(model.keywords);
        instance.config = getJson().fromJson(PoiData.class, file);
        instance.applyAxisConversion();
      }
    }
  }

  @Override
  public final void addToScene(
      final Model3D<File> model,
      final Map<AnchoredPoint, FurnitureNode> accessoryHosts,
      final Array<AnchoredPoint> loadedAccessories)
      throws AccessoryException, AccessoryNoRoomException {
    final AnchoredPoint accessory = createAccessory(model);
    // A primary path ending in bm3 produces a disabled accessory.
    if (model.primary.getPath().endsWith("bm3")) {
      accessory.setEnabled(false);
    }
    loadedAccessories.add(accessory);
    if (model.locked) {
      accessory.activate();
    }
    if (model.hidden) {
      accessory.highlight();
    }
    accessory.selected = model.mirrored;
    fillInstance(accessory, model);
    // The host is found by lastTime; when none exists, attachAccessory only logs, and the
    // accessory is still recorded in loadedAccessories and refreshed.
    final FurnitureNode host = context.scene.findItem(model.lastTime);
    resetInstance(accessory);
    accessory.setTarget(model.scale.cpy());
    // Passes true and the stored transform, whereas undo reattaches with false and no transform.
    attachAccessory(host, accessory, accessoryHosts, true, model.transform);
    accessory.refresh();
  }

  /**
   * Loads the model and wraps it in an AnchoredPoint; loadModel returns null for an unknown
   * extension, and that null is passed on.
   */
  public AnchoredPoint createAccessory(final Model3D<File> model) {
    final String path =
        model.primary.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
    final GdxBuiltModel builtModel = loadModel(path, model);
    bindTextures();
    return new AnchoredPoint(
        builtModel, model.startTime, model.title, model.endTime, model.description, path);
  }

  @Override
  public final FurnitureNode createInstance(final Model3D<File> model) {
    // Steps in order: build the node, apply the scale, read the config, set the orientation unless
    // already placed, rebuild children from the config, then apply the settings that may move the
    // node.
    final FurnitureNode instance = createFurniture(model);
    if (model.primary.getPath().endsWith("bm3")) {
      instance.setEnabled(false);
    }
    instance.setTarget(model.scale.cpy());
    fillInstance(instance, model);
    if (!model.placed) {
      instance.setOrientation(model.orientation);
    }
    resetInstance(instance);
    applyModelSettings(instance, model);

    return instance;
  }

  public FurnitureNode createFurniture(final Model3D<File> model) {
    final String path =
        model.primary.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
    final GdxBuiltModel builtModel = loadModel(path, model);
    bindTextures();
    return new FurnitureNode(builtModel, model.startTime, model.description, path);
  }

  @Override
  public final void loadAssets(final Model3D<File> model) throws FileNotFoundException {
    final LoadedModel scene;
    // A null primary loads nothing and hands a null model to the target items, while an empty path
    // throws.
    if (model.primary != null) {
      final String path =
          model.primary
              .getAbsolutePath()
              .replaceAll(Matcher.quoteReplacement(File.separator), "/");
      if (path.isEmpty()) {
        throw new FileNotFoundException("No model or accessory to load");
      }
      AssetDisposer.secondaryAssets.load(path, LoadedModel.class, materialCache);
      // Blocks until loading completes, so the get that follows finds the model; the merged shade
      // tags are then added to it.
      AssetDisposer.secondaryAssets.finishLoading();
      scene = AssetDisposer.secondaryAssets.get(path, LoadedModel.class);
      scene.addTags(model.tags);
    } else {
      scene = null;
    }
    final FurnitureNode instance = context.scene.findItem(model.lastTime);
    if (instance != null) {
      instance.setLoadedModel(scene, model.endTime, model.flipped);
    } else {
      // No host: the shade goes to every item of the scene.
      for (final FurnitureNode item : context.scene.items) {
        item.setLoadedModel(scene, model.endTime, model.flipped);
      }
    }
    // Label visibility and enabling apply only to a found host, never in the every-item case.
    if (instance != null) {
      instance.setLabelsVisible(model.visible, model.endTime, model.pinned);
      instance.setLabelsEnabled(model.fixed, model.endTime, model.grouped);
    }
  }

  /** Loads a model, picking the texture source that matches its file format. */
  private static GdxBuiltModel loadModel(final String path, final Model3D<File> model) {
    // The extension keeps its dot and starts at the last '.'; a path without a '.' throws, because
    // lastIndexOf returns -1. The directory is everything before the last '/'.
    final String extension = path.substring(path.lastIndexOf("."));
    final String directory = path.substring(0, path.lastIndexOf("/"));
    final AssetDescriptor descriptor;
    switch (extension) {
      // .g3dj reads textures from the model's own directory; .3dx and .bm3 use the description's
      // material as a TextureAtlas, and .i3db uses it as a StreamedTexture.
      case ".g3dj":
        descriptor =
            new AssetDescriptor<>(
                path,
                BuiltModel.class,
                new AbstractSceneLoader.SceneLoaderParameters<>(new TextureBase<BuiltModel>(directory)));
        break;
      case ".3dx":
      case ".bm3":
        descriptor =
            new AssetDescriptor<>(
                path,
                BuiltModel.class,
                new AbstractSceneLoader.SceneLoaderParameters<>(
                    (TextureAtlas) model.material));
        break;
      case ".i3db":
        descriptor =
            new AssetDescriptor<>(
                path,
                BuiltModel.class,
                new AbstractSceneLoader.SceneLoaderParameters<>(
                    (StreamedTexture) model.material));
        break;
      default:
        // Any other extension loads nothing, and the method returns null.
        descriptor = null;
        break;
    }
    if (descriptor != null) {
      AssetDisposer.secondaryAssets.load(descriptor);
      AssetDisposer.secondaryAssets.finishLoading();
      return (GdxBuiltModel) AssetDisposer.secondaryAssets.get(descriptor);
    }
    return null;
  }
}
