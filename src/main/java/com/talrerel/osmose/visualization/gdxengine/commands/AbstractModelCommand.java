/*
 * Loads a batch of registered model descriptions into the scene as one undoable command. Callers
 * register descriptions first. perform then builds furniture through the subclass's createInstance
 * and attaches accessories through addToScene. It merges shade descriptions that match on primary,
 * lastTime and endTime, and loads their assets. It positions new furniture according to the render
 * mode and, when the loaded flag is set, pushes overlapping furniture apart. The register arrays,
 * the instance-to-description map and the accessory bookkeeping are shared by perform and undo, so
 * undo works from what the last perform recorded.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

import com.talrerel.model.builder.BuiltModel;
import com.talrerel.scene.loader.BaseSceneLoader;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.GdxTextureTarget;
import com.talrerel.c.a.config.AnchoredPoi;
import com.talrerel.c.a.config.BasicPoi;
import com.talrerel.c.a.config.PoiData;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.c.a.slots.AnchorPoint;
import com.talrerel.c.a.slots.LocationList;
import com.talrerel.texture.ExternalTexture;
import com.talrerel.texture.TextureBase;
import com.talrerel.osmose.visualization.gdxengine.bounds.CollisionResolver;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.RayPicking;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.loader.error.FurnitureNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.Edge;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.GraphNode;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.ModelNode;
import com.talrerel.osmose.visualization.gdxengine.loader.collect.Traversal;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.SelectionListener;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Generic over the source type T of the registered descriptions; subclasses decide how a source is
 * read.
 */
public abstract class AbstractModelCommand<T> extends Command {
  /**
   * Maps each furniture node built in the current perform back to its description; cleared at the
   * start of perform and read by undo to realign those nodes.
   */
  private final Map<FurnitureNode, Model3D<T>> instanceModels = new HashMap<>();
  /**
   * Accessories created in the current perform, filled by addToScene; undo detaches each one from
   * its root model and unregisters it.
   */
  private final Array<AnchoredPoint> loadedAccessories = new Array<>();
  /**
   * When true, perform runs the overlap-separation pass after placing furniture; set through
   * setLoaded.
   */
  protected boolean loaded;
  /**
   * Accessory-to-host map handed to addToScene and attachAccessory; this class never clears it,
   * and both perform and undo walk all of its keys.
   */
  private final Map<AnchoredPoint, FurnitureNode> accessoryHosts = new HashMap<>();
  /**
   * Texture and material loading parameters, both configured in the constructor.
   */
  final TextureBase<BuiltModel> textureCache;
  final BaseSceneLoader.SceneLoaderParameters materialCache;
  /**
   * Descriptions sorted by register; perform handles furniture, then accessories, then shades, and
   * they stay registered afterwards.
   */
  final Array<Model3D<T>> furnitureModels;
  final Array<Model3D<T>> accessoryModels;
  final Array<Model3D<T>> shadeModels;
  private Json json;

  public AbstractModelCommand(VisualizationEngine context) {
    super(context);
    cancelOnError = true;
    textureCache = new TextureBase<>(null);
    // LINEAR_MIPMAP_LINEAR with generated mipmaps gives trilinear filtering for textures seen at a
    // distance.
    textureCache.parameters.minFilter = "LINEAR_MIPMAP_LINEAR";
    textureCache.parameters.genMipMaps = true;
    materialCache = new BaseSceneLoader.SceneLoaderParameters(new ExternalTexture(null));
    materialCache.getLoadContext().minFilter = "LINEAR_MIPMAP_LINEAR";
    materialCache.getLoadContext().genMipMaps = true;
    furnitureModels = new Array<>();
    accessoryModels = new Array<>();
    shadeModels = new Array<>();
  }

  /**
   * Builds a Json reader with custom serializers for the slot and point-of-interest configuration
   * classes; LoadModelCommand reads secondary files with it.
   */
  public static Json createJson() {
    final Json json = new Json();
    json.setSerializer(AnchorGroup.class, AnchorGroup.serializer());
    json.setSerializer(AnchorPoint.class, AnchorPoint.serializer());
    json.setSerializer(LocationList.class, LocationList.serializer());
    json.setSerializer(BasicPoi.class, BasicPoi.serializer());
    json.setSerializer(AnchoredPoi.class, AnchoredPoi.serializer());
    json.setSerializer(PoiData.class, PoiData.serializer());
    return json;
  }

  /**
   * Sorts a description into one of the three arrays by its type; a type outside furniture,
   * accessory and shade is ignored.
   */
  public final void register(final Model3D<T> model) {
    switch (model.type) {
      case furniture:
        furnitureModels.add(model);
        break;
      case accessory:
        accessoryModels.add(model);
        break;
      case shade:
        shadeModels.add(model);
        break;
    }
  }

  @Override
  protected final void perform()
      throws AccessoryException, AccessoryNoRoomException, FurnitureNoRoomException,
          FileNotFoundException {
    // Resets the per-run bookkeeping so that undo only sees what this run created.
    instanceModels.clear();
    loadedAccessories.clear();
    for (final Model3D<T> model : furnitureModels) {
      // Keys each new node to its description for the placement loop and for undo.
      instanceModels.put(createInstance(model), model);
    }
    for (final Model3D<T> model : accessoryModels) {
      addToScene(model, accessoryHosts, loadedAccessories);
    }
    // Merge shades that share the same file and keys, pooling their tags.
    if (shadeModels.size > 0) {
      // Example: two shades with the same primary, lastTime 7 and endTime 2 become one entry
      // carrying both tag sets, while a third with endTime 3 stays separate.
      final Array<Model3D<T>> optimizedShades = new Array<>();
      for (final Model3D<T> model : shadeModels) {
        Model3D<T> current = null;
        for (final Model3D<T> optimized : optimizedShades) {
          if (optimized.primary.equals(model.primary)
              && optimized.lastTime == model.lastTime
              && optimized.endTime == model.endTime) {
            current = optimized;
            break;
          }
        }
        if (current == null) {
          current =
              new Model3D<>(
                  model.primary,
                  model.secondary,
                  model.reference,
                  model.type,
                  model.title,
                  model.startTime,
                  model.endTime,
                  model.flipped,
                  model.fixed,
                  model.visible,
                  model.grouped,
                  model.pinned,
                  model.description);
          // The merged copy takes the first shade's tag collection by reference, so later addAll
          // calls grow that same collection.
          current.tags = model.tags;
          // lastTime is not among the constructor arguments, so it is copied here; later shades
          // are matched against it.
          current.lastTime = model.lastTime;
          optimizedShades.add(current);
        } else {
          current.tags.addAll(model.tags);
        }
      }
      // Replacing the registered shades means a repeated perform starts from the merged list.
      shadeModels.clear();
      shadeModels.addAll(optimizedShades);
    }
    for (final Model3D<T> model : shadeModels) {
      loadAssets(model);
    }
    SceneRenderer.updateAll();
    if (!instanceModels.isEmpty()) {
      final Array<FurnitureNode> loadedFurniture = new Array<>();
      final Set<FurnitureNode> instances = instanceModels.keySet();
      for (final FurnitureNode instance : instances) {
        final Model3D<T> fio = instanceModels.get(instance);
        // Only descriptions without a stored transform are positioned here.
        if (fio.transform == null) {
          // In white-page viewer or AR mode, a lone item with no floating item snaps to the
          // anchor. With several items and the AR engine, the item goes to where the camera ray
          // meets the y=0 plane and then to a free spot near it. In every other case placeItem
          // chooses the position.
          if (context.modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER
              || context.modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_AR) {
            if (context.scene.items.size == 1 && !context.scene.hasFloatingItem()) {
              context.scene.snapToAnchor();
            } else if (context.scene.items.size > 1 && context.arEngine) {
              final ModelPlacer scene = context.scene;
              final Vector3 position = new Vector3();
              // If the ray misses the plane, the instance is left where it was.
              if (RayPicking.intersectCameraPlane(
                  scene.context.camera, new Plane(Vector3.Y, Vector3.Zero), position)) {
                instance.translate(position, false);
                // A missing free spot is only printed, so the instance stays at the hit point.
                try {
                  instance.translate(
                      scene.findFreeSpotNear(instance, scene.hasFloatingItem(), position), false);
                } catch (FurnitureNoRoomException e) {
                  e.printStackTrace();
                }
              }
            } else {
              context.scene.placeItem(instance);
            }
          } else {
            context.scene.placeItem(instance);
          }
        }
        loadedFurniture.add(instance);
        instance.onTransformChanged(true, true);
        // test for overlapping models.
        if (instance.highlighted && instances.size() == 1) {
          final ModelPlacer scene = context.scene;
          final OrientedBox floatingBox = scene.floatingItem.getMinBounds();
          for (final FurnitureNode item : scene.items) {
            final OrientedBox itemBox = item.getMinBounds();
            if (!floatingBox.intersects(itemBox)) {
              if (item.orientation != Model3D.Orientation.wall) {
                throw new FurnitureNoRoomException(item);
              }
              final Vector3 distance = scene.computeStackOffset(item, itemBox, floatingBox);
              if (!floatingBox.intersects(itemBox)) {
                // Moves the item back by the negated stacking offset before reporting that there
                // is no room.
                item.translate(distance.scl(-1), true);
                throw new FurnitureNoRoomException(item);
              }
              continue;
            }
            if (itemBox.getSideCenter().z > floatingBox.getSideCenter().z) {
              scene.computeStackOffset(item, itemBox, floatingBox);
            }
          }
        }
      }
      if (loaded) {
        // Push the loaded furniture apart from the first one where they overlap.
        final VisualizationEngine engine = context;
        // loadedFurniture is non-empty here because instanceModels was non-empty; its first node
        // is the reference the others are pushed from.
        final FurnitureNode root = loadedFurniture.first();
        final CollisionResolver resolver = engine.scene.sceneGraph;
        resolver.group.setItem(root);
        // resolver.offset is modified in place by this subtraction before being used as the
        // translation.
        resolver.offset.sub(root.getWorldPosition());
        root.translate(resolver.offset, true);
        final OrientedBox rootBox = root.getShape();
        // Graph distances from the root and from each item decide which side is moved in the steps
        // below.
        final int rootDistance = resolver.traversal.traverseFrom(root, resolver.group);
        final Array<FurnitureNode> items = new Array<>(resolver.traversal.collectNodes(resolver.group, root));
        final Vector3 offset = new Vector3();
        final Vector3 inverseOffset = new Vector3();
        for (final FurnitureNode item : items) {
          if (item == root) {
            continue;
          }
          final OrientedBox itemBox = item.getShape();
          final int itemDistance = resolver.traversal.traverseFrom(item, resolver.group);
          offset.set(Vector3.Zero);
          final Traversal traversal = resolver.traversal;
          final GraphNode systemNode = resolver.group;
          // Re-runs the traversal in ROOT mode from this item; reset and resetVisited clear the
          // state left by the previous traversal.
          traversal.reset();
          traversal.mode = Traversal.Mode.ROOT;
          traversal.start = item;
          systemNode.resetVisited();
          systemNode.accept(traversal);
          // Takes the value of an edge linking this item to the root as the push direction; if
          // several edges match, the last one wins.
          for (final Edge edge : (Array<Edge>) traversal.root.getEdges()) {
            if ((((ModelNode) edge.right).getItem() != item
                    && ((ModelNode) edge.right).getItem() == root)
                || (((ModelNode) edge.left).getItem() != item
                    && ((ModelNode) edge.left).getItem() == root)) {
              offset.set((Vector3) edge.value);
            }
          }
          // A zero edge offset skips this item only; the remaining items are still processed.
          if (offset.isZero()) {
            continue;
          }
          // Enforces a minimum push of half the root box's extents length; for example, extents
          // (2,1,2) have length 3, so an offset of length 1 is lengthened to 1.5.
          if (offset.len() < rootBox.getExtents().len() / 2) {
            offset.setLength(rootBox.getExtents().len() / 2);
          }
          if (rootBox.intersects(itemBox, false)) {
            // If the root is farther in the graph than the item, for example 3 against 1, the item
            // is moved by the offset; otherwise the root is moved by the negated offset.
            if (rootDistance > itemDistance) {
              resolver.traversal.traverseMove(offset, item, resolver.group, false, offset);
            } else {
              inverseOffset.set(offset).scl(-1);
              resolver.traversal.traverseMove(inverseOffset, root, resolver.group, false, inverseOffset);
            }
          }
          // The separation is shortened by 0.5 (length 2 becomes 1.5) and is only applied when it
          // is finite; the axes an orientation must keep are then zeroed.
          final Vector3 separation = rootBox.getSeparation((ConvexHull) itemBox);
          separation.setLength(separation.len() - 0.5f);
          if (Geometry.isFinite(separation)) {
            switch (item.orientation) {
              case floor:
                separation.y = 0;
                break;
              case floor_and_wall:
                separation.y = 0;
                separation.z = 0;
                break;
              case wall:
                separation.z = 0;
                break;
              default:
                break;
            }
            // Uses the same side choice as above; scl(-1) negates separation or offset in place,
            // not a copy.
            if (rootDistance > itemDistance) {
              resolver.traversal.traverseMove(separation.scl(-1), item, resolver.group, true, offset);
            } else {
              resolver.traversal.traverseMove(separation, root, resolver.group, true, offset.scl(-1));
            }
          }
        }
      }
      // Hands every node from this run to the scene, whether or not it was moved.
      context.scene.refreshModels(loadedFurniture);
    }
    context.interactionState.refreshAccessoryBuild();
    final VisualizationEngine engine = context;
    // Without active tracking, scene entities are paused after loading.
    if (!engine.isTrackingActive()) {
      engine.scene.pauseEntities();
    }
    // Each key of accessoryHosts has its body unregistered at the end of perform.
    for (final AnchoredPoint accessory : accessoryHosts.keySet()) {
      accessory.unregisterBody();
    }
  }

  /**
   * Assign simple properties to a model.
   *
   * @param instance The model to edit.
   * @param data     The data to assign.
   */
  protected final void applyModelSettings(
          final FurnitureNode instance, final Model3D data) {
    instance.highlighted = data.placed;
    instance.setOrientation(data.orientation);
    instance.index = data.mask;
    final VisualizationEngine engine = context;
    // Every listener in unusedListeners hears about the instance before anchor placement is
    // switched on.
    for (final SelectionListener listener : engine.unusedListeners) {
      listener.onAccessorySelected(instance);
    }
    // Anchor placement is enabled only once, the first time hasAnchor is still false.
    if (instance != null && !engine.hasAnchor) {
      engine.hasAnchor = true;
      engine.enableAnchorPlacement();
    }
    // A non-highlighted instance takes copies of the stored position and rotation, if any; a
    // highlighted one ignores the transform and is moved 5 units down the y axis.
    if (!instance.highlighted) {
      final Model3D.Transform transform = data.transform;
      if (transform != null) {
        instance.translate(transform.position.cpy(), false);
        instance.rotate(transform.rotation.cpy(), false);
      }
      return;
    }
    instance.translate(new Vector3(0, -5f, 0), false);
  }

  /**
   * Hands the accessory to its host: success notifies a selection change, refusal throws
   * AccessoryNoRoomException, and a null host is only logged so loading continues.
   */
  public void attachAccessory(
      final FurnitureNode model,
      final AnchoredPoint accessory,
      final Map<AnchoredPoint, FurnitureNode> hosts,
      final boolean index,
      final Model3D.Transform transform)
      throws AccessoryException, AccessoryNoRoomException {
    if (model != null) {
      if (model.attachAccessory(accessory, context, hosts, index, transform)) {
        context.onSelectionChanged(accessory);
      } else {
        throw new AccessoryNoRoomException(accessory, model);
      }
    } else {
      Gdx.app.error("Accessory load error", "No model to support this accessory.");
    }
  }

  /**
   * Transform instance configuration into actual instances.
   *
   * @param instance Model to reset.
   */
  public void resetInstance(final FurnitureNode instance) {
    instance.buildChildrenFromConfig();
  }

  final Json getJson() {
    // Builds the reader on first use and reuses it afterwards.
    if (json == null) json = createJson();
    return json;
  }

  /**
   * Subclass hooks called by perform: loadAssets for each shade after merging, createInstance for
   * each furniture, and addToScene for each accessory with the shared bookkeeping.
   */
  public abstract void loadAssets(Model3D<T> data) throws FileNotFoundException;

  public abstract FurnitureNode createInstance(Model3D<T> data);

  public abstract void addToScene(
      Model3D<T> model,
      Map<AnchoredPoint, FurnitureNode> accessoryHosts,
      Array<AnchoredPoint> loadedAccessories)
      throws AccessoryException, AccessoryNoRoomException;

  /**
   * Rebinds every texture target held by the secondary asset manager and applies the engine's
   * first float-buffer value to it; it runs after each model load so that new textures get the
   * setting too.
   */
  static void bindTextures() {
    final Array<TextureTarget> assets = new Array<>();
    AssetDisposer.secondaryAssets.getAll(TextureTarget.class, assets);
    for (int i = 0; i < assets.size; i++) {
      ((GdxTextureTarget) assets.get(i)).texture.bind();
      Gdx.gl20.glTexParameterf(
          GL20.GL_TEXTURE_2D,
          0x84FE /*GL_TEXTURE_MAX_ANISOTROPY_EXT*/,
          VisualizationEngine.getFloatBuffer().get(0));
    }
  }

  @Override
  protected final void undo() {
    // Each accessory from the last run is removed by name and timestamp from the root it sits
    // under, that root's owner is notified, and its body is unregistered.
    for (final AnchoredPoint accessory : loadedAccessories) {
      if (SceneNode.getRoot((SceneNode) accessory) != null) {
        final FurnitureNode model = (FurnitureNode) SceneNode.getRoot((SceneNode) accessory);
        model.removeAccessoryByName(accessory.label, accessory.timestamp);
        context.onItemEvent(model, accessory.label, accessory.timestamp);
      }
      accessory.unregisterBody();
    }
    final TreeSet<AnchoredPoint> treeSet =
        new TreeSet<>(
            new Comparator() {
              @Override
              public int compare(final Object o1, final Object o2) {
                // Orders by depth and never returns 0, so equal depths are all kept; for example,
                // depths 2, 0, 1 are visited as 0, 1, 2.
                return ((AnchoredPoint) o1).depth
                        < ((AnchoredPoint) o2).depth
                    ? -1
                    : 1;
              }
            });
    treeSet.addAll(this.accessoryHosts.keySet());
    for (final AnchoredPoint key : treeSet) {
      final FurnitureNode model = accessoryHosts.get(key);
      try {
        // Reattaches each recorded accessory to its host, shallower ones first; a failure is
        // reported to ExceptionBus and the rest continue.
        attachAccessory(model, key, accessoryHosts, false, null);
      } catch (AccessoryException | AccessoryNoRoomException ex) {
        ExceptionBus.report(ex);
      }
    }
    // The furniture nodes built in the last run are realigned to their surface.
    for (final FurnitureNode instance : instanceModels.keySet()) {
      ModelPlacer.alignToSurface(instance);
    }
  }

  public final void setLoaded(final boolean loaded) {
    this.loaded = loaded;
  }
}
