package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.c.a.config.AnchoredPoi;
import com.talrerel.c.a.config.BasicPoi;
import com.talrerel.c.a.config.PoiData;
import com.talrerel.serial.entity.SceneEntity;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.c.a.slots.AnchorPoint;
import com.talrerel.c.a.slots.LocationList;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.Fonts;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.loader.collect.Collector;
import com.talrerel.osmose.visualization.gdxengine.loader.collect.NameFinder;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneKey;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FurnitureNode extends NodeGroup {
  /**
   * Offset stored with Y and Z swapped from the value passed to setOffset; register() adds it to
   * the accessories' maximum.
   */
  protected final Vector3 offset2 = new Vector3();
  final Vector3 pivotOffset = new Vector3();
  /**
   * Derived in setPivotOffset as target minus offset2 minus pivotOffset, all held in swapped Y/Z
   * order. Example: target (5, 3, 2), offset2 (1, 1, 0), pivotOffset (0, 1, 1) give (4, 1, 1).
   */
  final Vector3 remainder = new Vector3();
  final Vector3 target = new Vector3();
  public boolean visible2;
  protected AnchorGroup slotConfig;

  /**
   * Used to know if an anchor is registered for every slots (null if not or AnchoredPoint else)
   */
  protected Array<SceneNode> anchorNodes;
  protected SceneGroup model;
  protected long furnitureId;
  public boolean marked;
  public boolean mirrored;
  public boolean fixed;
  public boolean dirty;
  public boolean selected;
  public boolean focused;
  public boolean poiOpen;
  public static boolean accessoriesShown;
  public Model3D.Orientation orientation;
  public final ArrayList<String> tags = new ArrayList<>();
  public Model3D.DimensionUnit unit = Model3D.DimensionUnit.METRIC;
  public ArrayList<String> optionNames = new ArrayList<>();
  public PoiData config;

  public int index;
  public Model3D.MarkerCenter markerCenter = Model3D.MarkerCenter.CENTER;
  public Model3D.AxisPosition xAxisPosition = Model3D.AxisPosition.CENTER;
  public Model3D.AxisPosition yAxisPosition = Model3D.AxisPosition.FRONT;
  public Model3D.AxisPosition zAxisPosition = Model3D.AxisPosition.CENTER;
  public Vector3 markerOffset = new Vector3();

  public FurnitureNode(
      final GdxBuiltModel model, final long furnitureId, final String path, final String name) {
    this(new NamedRenderable(model, path, name), furnitureId, path);
  }

  public FurnitureNode(SceneGroup model, final long furnitureId, final String name) {
    if (model != null) {
      this.model = model;
      addChild(model);
    }
    // The node name pairs the given name with the furniture id, so furniture 42 named "chair"
    // becomes "chair_42".
    setNameFromPath(name + "_" + furnitureId);
    this.furnitureId = furnitureId;
    orientation = Model3D.Orientation.floor;
  }

  private static void applyEntityTransform(SceneEntity entity, SceneNode sceneNode) {
    sceneNode.rotate(entity.rotation.cpy(), true);
    sceneNode.translate(entity.position.cpy(), true);

    if (sceneNode.getAttachment() != null && sceneNode.getAttachment().asConfigPoint() != null) {
      ConfigPoint configPoint = sceneNode.getAttachment().asConfigPoint();
      configPoint.savedPosition = configPoint.position.cpy();
    }
  }

  @Override
  public final void releaseResources() {}

  public final void applyOrientation(Model3D.Orientation o) {
    orientation = o;
    if (orientation == Model3D.Orientation.wall) {
      rotateAxis(Vector3.X.cpy(), 90f, false);
    }
  }

  public final long getFurnitureId() {
    return furnitureId;
  }

  public final AnchorGroup getSlotConfig() {
    return slotConfig;
  }

  /**
   * Calling this again replaces anchorNodes with an all-null array, so accessories already
   * recorded in the slots are forgotten. Throws if slotConfig is null.
   */
  public final void setSlotConfig(final AnchorGroup slotConfig) {
    this.slotConfig = slotConfig;
    if (slotConfig.females != null) {
      // anchorNodes is kept index-aligned with slotConfig.females, and a slot's accessory is
      // stored at the same index as its anchor point.
      anchorNodes = new Array<>(slotConfig.females.size);
      // fill with null objects for anchor node (null means no anchor registered on the slot)
      for (int i = 0; i < slotConfig.females.size; i++) {
        anchorNodes.add(null);
      }
    }
  }

  public final SceneGroup getModel() {
    return model;
  }

  public final void setLabelsEnabled(final boolean enabled, final long furnitureIdTarget, final boolean recurse) {
      for (final SceneGroup element : gatherElements(furnitureIdTarget, recurse)) {
          if (element instanceof RenderableBase) {
              ((RenderableBase) element).setVisible(enabled);
          }
      }
  }

  public final void setLabelsVisible(final boolean visible, final long furnitureIdTarget, final boolean recurse) {
      for (final SceneGroup element : gatherElements(furnitureIdTarget, recurse)) {
          if (element instanceof RenderableBase) {
              ((RenderableBase) element).setPickable(visible);
          }
      }
  }

  public void setLoadedModel(LoadedModel loadedModel, long furnitureIdTarget, boolean recurse) {
    for (final SceneGroup element : gatherElements(furnitureIdTarget, recurse)) {
      if (element instanceof SceneKey) {
          element.accepts(loadedModel);
      }
    }
  }

   /**
   * Populates the given array with the {@link SceneKey} children of this node.
   * Recursively processes the children that are furniture nodes or anchored points.
   */
  public final void collectElements(final Array<SceneGroup> elements) {
    for (final SceneNode node : children) {
        // Exact class checks mean subclasses of FurnitureNode other than AnchoredPoint are not
        // descended into.
        if (node instanceof SceneKey
            || (node.getClass() == FurnitureNode.class || node.getClass() == AnchoredPoint.class)) {
            if (node instanceof SceneKey) {
                elements.add((SceneGroup) node);
            } else {
                ((FurnitureNode) node).collectElements(elements);
            }
        }
    }
  }

  @Override
  public void destroy() {
    model = null;
    super.destroy();
  }

  /**
   * Returns a list of elements in the scene graph, filtering by furniture ID and recursive attribute.
   */
  private Array<SceneGroup> gatherElements(final long furnitureIdTarget, final boolean recurse) {
      Array<SceneGroup> targets = new Array<>();
      collectElementsFor(targets, furnitureIdTarget, recurse);
      return targets;
  }

  /**
   * Helper method that populates the given array with elements from the scene graph.
   */
  protected final void collectElementsFor(final Array<SceneGroup> elements, final long furnitureIdTarget, final boolean recurse) {
      FurnitureNode node = asAnchoredPoint();

      // If the node is not an anchored point and the furniture ID is not set, or if the
      // anchored point's furniture ID matches the target furniture ID,
      // collect the elements of this node and its children.
      if ((node == null && furnitureIdTarget == -1) || (node != null && node.furnitureId == furnitureIdTarget)) {
          for (final SceneNode child : this.children) {
              if (child instanceof SceneGroup) {
                  elements.add((SceneGroup) child);
              }
          }
          // If recursive attribute is true, collect the elements of all children.
          if (recurse) {
              for (final SceneNode child : children) {
                  if (child.isPickable()) {
                      // Every pickable child is assumed to be an AnchoredPoint; any other pickable
                      // node makes the cast fail.
                      AnchoredPoint c = (AnchoredPoint) child;
                      // Recursion passes the child's own furniture id, so it always matches that
                      // child and collects its whole subtree.
                      c.collectElementsFor(elements, c.furnitureId, true);
                  }
              }
          }
      } else {
          // Otherwise, search the accessories for the target furniture ID.
          for (final SceneNode child : children) {
              if (child.isPickable()) {
                  ((AnchoredPoint) child).collectElementsFor(elements, furnitureIdTarget, recurse);
              }
          }
      }
  }

  /**
   * Attaches the accessory to a compatible anchor of this furniture or of one of its accessories.
   *
   * @param accessory New accessory to add
   * @param engine    VisualizationEngine to set Selection/Replace
   * @return true if attachment succeeded
   * @throws AccessoryException if no parent, anchor or compatible slot is found
   */
  public final boolean attachAccessory(
      final AnchoredPoint accessory,
      final VisualizationEngine engine,
      final java.util.Map<AnchoredPoint, FurnitureNode> registeredAccessories,
      final boolean isImported,
      final Model3D.Transform transFormImported)
      throws AccessoryException {
    // tries to add the accessory to the first matching anchor of this furniture slot configuration,
    // then in a deeper level if it is not possible
    if (accessory == null) {
      return false;
    }

    // A node with no females configured never gets anchorNodes, so it neither takes accessories
    // directly nor searches its children.
    if (anchorNodes == null) {
      // this node has not any anchor slot configured, do not go deeper
      return false;
    }
    FurnitureNode n = null;
    AnchorPoint anchor = null;
    String accessoryName = accessory.label;
    long anchorIndex = accessory.timestamp;

    // A non-empty label means this accessory names a specific anchor: the whole scene from the
    // root is searched by name, timestamp and male locations rather than by compatibility.
    if (accessoryName != null && !accessoryName.isEmpty()) {
      final SceneNode rootNode = getRoot(this);
      if (rootNode == null) {
        // Every failure path disposes the accessory before throwing, so callers must not reuse it
        // after an AccessoryException.
        accessory.destroy();
        throw new AccessoryException(
            accessory, null, "Accessory parent not found : not parent, no scene available");
      }
      final NameFinder nameFinder =
          new NameFinder(accessoryName, anchorIndex, accessory.slotConfig.male);
      rootNode.apply(nameFinder);
      n = nameFinder.match;
      anchor = nameFinder.matchedPart;

      // name and timestamp were not found, exit
      if (n == null || anchor == null) {
        accessory.destroy();
        throw new AccessoryException(accessory, null, "Accessory parent not found");
      }

      // found the correspondent part
      final int index = n.slotConfig.females.indexOf(anchor, true);

      if (index < 0) {
        accessory.destroy();
        throw new AccessoryException(accessory, n, "Accessory anchor not found : invalid index");
      } else {
        return n.placeAccessoryInSlot(
            accessory, index, anchor, engine, registeredAccessories, isImported, transFormImported);
      }
    } else {

      // label and id are not defined, try to find by compatibility (type and location)
      final LocationList accessoryLocation = accessory.slotConfig.male;
      final AnchorGroup slotConfig = this.slotConfig;

      final Array<AnchorPoint> possibleAnchors = new Array<>(slotConfig.females.size);

      // Candidates are gathered per male location in order, so the first male value that has
      // matches decides which slot is used. temp only removes duplicates within one male location;
      // a slot matching two male values appears twice.
      for (final String male : accessoryLocation.values) {
        final Array<AnchorPoint> temp = new Array<>(slotConfig.females.size);
        for (final AnchorPoint slot : slotConfig.females) {
          for (final String female : slot.location.values) {
            if (male.equals(female)) {
              if (temp.contains(slot, true)) {} else {
                temp.add(slot);
              }
            }
          }
        }
        possibleAnchors.addAll(temp);
      }

      if (possibleAnchors.size == 0) {
        Gdx.app.debug(
            "Accessory not compatible",
            "No slot with the accessory type and location exists in this furniture");
      } else if (possibleAnchors.size > 1) {
        Gdx.app.log(
            "Accessory not compatible",
            "Too much slot with the accessory type and location exists in the furniture : get the"
                + " first one");
        // When several slots fit, the first candidate is used anyway; this is logged rather than
        // treated as an error.
        Iterator<AnchorPoint> it = possibleAnchors.iterator();
        anchor = it.next();
      } else {
        Iterator<AnchorPoint> it = possibleAnchors.iterator();
        anchor = it.next();
      }

      if (anchor != null) {
        // found the correspondent part
        final int index = this.slotConfig.females.indexOf(anchor, true);

        if (index < 0) {
          accessory.destroy();
          throw new AccessoryException(accessory, this, "Accessory index error on default anchor");
        } else {
          return placeAccessoryInSlot(
              accessory, index, anchor, engine, registeredAccessories, isImported, transFormImported);
        }
      }

      // else not yet found : try to attach as accessory of children
      for (final SceneNode node : children) {
        // Children that are not AnchoredPoint are skipped. Only the first AnchoredPoint child is
        // tried: it returns true or throws, so later children are never reached. With no such
        // children the method returns false.
        AnchoredPoint c = node instanceof AnchoredPoint ? (AnchoredPoint) node : null;
        if (c != null) {
          if (!c.attachAccessory(accessory, engine, registeredAccessories, isImported, transFormImported)) {
            // could not attach the accessory to the children (not compatible with local furniture or
            // any of its children)
            accessory.destroy();

            throw new AccessoryException(accessory, this, "Accessory is not compatible");
          } else {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * @param accId     accessory name
   * @param furnId furniture id of the attached furniture
   * @return the removed accessory
   */
  public final SceneNode removeAccessoryByName(String accId, long furnId) {
    AnchorPoint api = null;
    for (AnchorPoint ap : slotConfig.females) {
      if (ap.entityId.equalsIgnoreCase(accId)) {
        api = ap;
        break;
      }
    }

    // If no id matches, api is null and indexOf returns -1, so the search moves on to the
    // children.
    final int index = slotConfig.females.indexOf(api, true);

    // Furniture id of this node as an anchored point, if it is one
    FurnitureNode n = asAnchoredPoint();
    long furniId = -1;
    // With furnId -1, furniId stays -1, so this node's own slots are checked whatever its
    // furniture id.
    if (n != null && furnId != -1) {
      furniId = n.furnitureId;
    }

    if (index >= 0 && furniId == furnId) {
      // found the correspondent slot
      final SceneNode node = anchorNodes.get(index);
      anchorNodes.set(index, null);
      if (node != null) {
        // The removed node stays attached to this node as its parent; only the child list and the
        // slot are cleared.
        children.removeValue(node, true);
        return node;
      } else {
        return null;
      }
    } else {
      // else not found : try to detach as accessory of children
      for (final SceneNode child : children) {
        // Children that are not AnchoredPoint, and any failure inside their removal, are silently
        // skipped.
        try {
          final AnchoredPoint c = (AnchoredPoint) child;
          if (c != null) {
            SceneNode node = c.removeAccessoryByName(accId, furnId);
            if (node != null) {
              return node;
            }
          }
        } catch (Exception e) {
          // NOP
        }
      }
    }

    return null;
  }

  /** Creates children nodes from config {@link PoiData}. */
  public final void buildChildrenFromConfig() {
    if (config == null) {
      return;
    }
    // Create configuration points.
    Iterator configurations = config.configurations.iterator();
    while (configurations.hasNext()) {
      // The transform is applied after alignDirection is given the POI data, and before the point
      // is deactivated. applyEntityTransform also saves the position for config points.
      AnchoredPoi angledConfigPoi = (AnchoredPoi) configurations.next();
      ConfigPoint configPoint = new ConfigPoint(angledConfigPoi, this);
      configPoint.hasAccessory = angledConfigPoi.shadePoi;
      configPoint.shaded = angledConfigPoi.active;
      applyEntityTransform(angledConfigPoi, configPoint);
      configPoint.alignDirection();
      addChild(configPoint);
      configPoint.deactivate();

      // Names.
      AnchorGroup slots = this.slotConfig;
      for (String id : configPoint.anchorIds) {
        for (AnchorPoint slot : slots.females) {
          if (slot.entityId.equalsIgnoreCase(id)) {
            configPoint.anchorNames.add(slot.entityName);
            break;
          }
        }
      }
      // A size mismatch means at least one anchor id has no female slot with that id. Only an
      // error is logged and the point is kept.
      if (configPoint.anchorIds.size() != configPoint.anchorNames.size()) {
        Gdx.app.error(
            "ConfigPoi Error",
            "Parsing error in anchor names: an anchor id was not found for POI " + configPoint.name);
      }
    }

    Iterator informations = config.informations.iterator();
    while (informations.hasNext()) {
      BasicPoi stickerInfo = (BasicPoi) informations.next();
      InfoPoint infoPoint = new InfoPoint(stickerInfo, this);
      applyEntityTransform(stickerInfo, infoPoint);
      infoPoint.updateOrientation();
      addChild(infoPoint);
      infoPoint.deactivate();
    }
  }

  public final void setSelected(final boolean selected) {
    this.selected = selected;
    for (final SceneNode child : children) {
      if (child.isPickable()) {
        final AnchoredPoint point = (AnchoredPoint) child;
        point.setSelected(selected);
      }
    }
  }

  public final Array<PointOfInterestRepresentation> getPois() {
    final Array<PointOfInterestRepresentation> pois;
    final SceneNode root = getRoot(this);
    if (root != null) {
      final Collector c = new Collector();
      root.apply(c);
      pois = c.links;
    } else {
      pois = new Array<>();
    }
    return pois;
  }

  public final Array<PointOfInterestRepresentation> getOtherPois() {
    final Array<PointOfInterestRepresentation> others;
    final SceneNode root = getRoot(this);
    if (root != null) {
      final Collector c = new Collector();
      root.apply(c);
      others = c.points;
    } else {
      others = new Array<>();
    }
    return others;
  }

  /**
   * Places the accessory in the given slot.
   *
   * @return true, if successful
   */
  private boolean placeAccessoryInSlot(
      final AnchoredPoint accessory,
      final int slotIndex,
      final AnchorPoint anchorPoint,
      final VisualizationEngine engine,
      final java.util.Map<AnchoredPoint, FurnitureNode> registeredAccessories,
      final boolean isImported,
      final Model3D.Transform transFormImported) {
    // Try to place accessory. Revert on error.
    SceneNode occupant = anchorNodes.get(slotIndex);
    OrientedBox newBox;
    OrientedBox occupantBox = null;

    // Remove previous occupant if present.
    boolean valid = true;
    if (occupant != null) {
      if (engine != null) {
        SceneNode furniture = SceneNode.getRoot(occupant);
        AnchoredPoint ap = (AnchoredPoint) occupant;
        engine.onItemEvent(furniture, ap.label, ap.timestamp);
      }
      children.removeValue(occupant, true);
      // The occupant is cut from its parent before registration so registeredAccessories records
      // this node as its former parent.
      occupant.setParent((NodeGroup) null);
      if (registeredAccessories != null) {
        this.registerDetached(registeredAccessories, (AnchoredPoint) occupant);
      }
    }

    addChild(accessory);

    if (isImported) {
      // Place accessory as requested.
      if (transFormImported != null) {
        // Rotation turns about the accessory's local bounds centroid, then translation is applied,
        // so an imported transform keeps the shape's centre fixed while turning.
        accessory.rotateAround(
            transFormImported.rotation, accessory.getChildrenBoundsLocal().getCentroid());
        accessory.translate(transFormImported.position, true);
      } else {
        final AnchorPoint slot = anchorPoint;
        applyEntityTransform(slot, accessory);
      }

      // Verify collision.
      final FurnitureNode root = (FurnitureNode) getRoot(this);
      // Collision is checked only when the root furniture is marked, and the root must be a
      // FurnitureNode or the cast fails.
      if (root.marked) {
        Map<FurnitureNode, OrientedBox> others = root.getSubObjects();
        // Assumes getSubObjects holds an entry for the accessory, which needs it to have a
        // SceneKey child.
        newBox = others.get(accessory);
        // The new box is shrunk by a tenth of each dimension so that surfaces touching neighbours
        // are not counted as overlaps.
        newBox.shrink(newBox.getDimensionX() / 10f, newBox.getDimensionY() / 10f, newBox.getDimensionZ() / 10f);
        for (FurnitureNode other : others.keySet()) {
          if (other == accessory) {
            continue;
          }
          // Only boxes where both sides are visible are tested, and visible2 follows setMarked.
          if (other.visible2 && accessory.visible2) {
            final OrientedBox otherBox = others.get(other);
            final boolean collision = otherBox.intersects(newBox, true);
            if (collision) {
              valid = false;
              break;
            }
          }
        }
      }
    }

    if (VisualizationEngine.isPointCloudEnabled()) {
      final boolean modelAdded = accessory.getMaxBounds().hasVolume();

      // Compare heights in the furniture's local orientation.
      Quaternion r = getRoot(this).rotation.cpy().conjugate();

      final OrientedBox localFurniture =
          ((FurnitureNode) getRoot(this)).computeBoundsExcluding(new SceneNode[] {accessory}).rotateBy(r);

      newBox = accessory.getBoundingBox().rotateBy(r);
      if (occupant != null) {
        occupantBox = ((FurnitureNode) occupant).getChildrenBoundsLocal().rotateBy(r);
        // The occupant's local bounds are moved to the accessory's position so both boxes are
        // measured at the slot.
        occupantBox.translate(accessory.getTranslation());
      }

      if (newBox.hasVolume() || (occupant != null && occupantBox.hasVolume())) {
        Vector3 top = null;
        if (modelAdded) {
          var center = newBox.updateSimplex(new Vector3());
          top = center.add(localFurniture.axisY.cpy().scl(newBox.getDimensionY() / 2));
        } else {
          var center = occupantBox.updateSimplex(new Vector3());
          top = center.add(Vector3.Y.cpy().scl(occupantBox.getDimensionY() / 2));
        }
        var furnitureCenter = localFurniture.updateSimplex(new Vector3());
        Vector3 bottom = furnitureCenter.add(Vector3.Y.cpy().scl(-localFurniture.getDimensionY() / 2));

        // If the added or removed part reaches the furniture's bottom within a tolerance of 1, the
        // whole root is lifted or lowered. For example, swapping a 0.3-high foot for a 0.5-high
        // one raises it by 0.2.
        if (Geometry.isAtMostSum(top.y, bottom.y, 1)) {
          if (occupant != null && occupantBox.hasVolume()) {
            if (modelAdded) {
              getRoot(this).translate(
                  Vector3.Y.cpy().scl(newBox.getDimensionY()
                      - occupantBox.getDimensionY()),
                  true);
            } else {
              getRoot(this).translate(Vector3.Y.cpy().scl(-occupantBox.getDimensionY()), true);
            }
          } else if (modelAdded) {
            getRoot(this).translate(Vector3.Y.cpy().scl(newBox.getDimensionY()), true);
          }
        }
      }
    }

    if (valid) {
      // Accept.
      anchorNodes.set(slotIndex, accessory);
      if (engine != null
          && engine.interactionState.displayMode
              == PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
        if (this.asAnchoredPoint() != null) {
          // Assumes this node is an AnchoredPoint whenever asAnchoredPoint() returns non-null.
          AnchoredPoint ap = (AnchoredPoint) this;
          if (ap.state.showRotate) {
            if (!accessory.selected2) {
              ap.unhighlight();
              return true;
            }
          }
        }
      }
      return true;
    } else {
      // Revert operation.
      removeChild(accessory);
      if (occupant != null) {
        addChild(occupant);
        if (engine != null) {
          engine.onSelectionChanged((AnchoredPoint) occupant);
        }
      }
      return false;
    }
  }

  private void registerDetached(
      Map<AnchoredPoint, FurnitureNode> registeredAccessories,
      AnchoredPoint detached) {
    // Detach the accessory, remember this node as its former parent and do the same for its
    // nested accessories.
    detached.setParent((NodeGroup) null);
    // Records this node as the former parent so the accessory can later be reattached where it
    // was.
    registeredAccessories.put(detached, this);

    final Array<SceneNode> trash;
    trash = new Array<>();
    for (SceneNode sn : detached.children) {
      if (sn.isPickable()) {
        trash.add(sn);
        this.registerDetached(registeredAccessories, (AnchoredPoint) sn);
        continue;
      }
    }
    // Nested accessories are removed after the loop so the child list is not changed while it is
    // being iterated.
    detached.children.removeAll(trash, true);
  }

  @Override
  public final void apply(final Visitor visitor) {
    visitor.visit(this);
    for (final SceneNode child : children) {
      child.apply(visitor);
    }
  }

  /**
   * Recursively iterates through the registered anchored accessories.
   *
   * @return the component-wise maximum of the accessories' values, plus the offset
   */
  public Vector3 register() {
    Vector3 size = new Vector3();
    if (this.anchorNodes != null) {
      // Each register() call recurses again, so the subtree is traversed up to six times per
      // level. The result is the component-wise maximum, never below zero because size starts at
      // zero.
      for (SceneNode node : anchorNodes) {
        if (node != null && ((FurnitureNode) node).asAnchoredPoint() != null) {
          if (((AnchoredPoint) node).register().x > size.x) {
            size.x = ((AnchoredPoint) node).register().x;
          }
          if (((AnchoredPoint) node).register().y > size.y) {
            size.y = ((AnchoredPoint) node).register().y;
          }
          if (((AnchoredPoint) node).register().z > size.z) {
            size.z = ((AnchoredPoint) node).register().z;
          }
        }
      }
    }
    return size.add(offset2);
  }

  /**
   * The base furniture is never an anchored point; only AnchoredPoint overrides this to return itself.
   */
  public AnchoredPoint asAnchoredPoint() {
    return null;
  }

  public final void setOffset(final Vector3 offset) {
    // Y and Z are swapped when stored: (1, 2, 3) is kept as (1, 3, 2).
    offset2.set(offset.x, offset.z, offset.y);
  }

  public final Vector3 getDimensions() {
    return getMaxBounds().getDimensions(new Vector3());
  }

  public final void setPivotOffset(final Vector3 pivotOffset) {
    this.pivotOffset.set(pivotOffset.x, pivotOffset.z, pivotOffset.y);
    // Uses the target currently stored, so setTarget must come before setPivotOffset for the new
    // target to affect remainder.
    remainder.set(this.target.cpy().sub(offset2).sub(this.pivotOffset));
  }

  public final void setTarget(final Vector3 target) {
    // Stored with Y and Z swapped, the same way as the offsets.
    this.target.set(target.x, target.z, target.y);
  }

  @Override
  public final OrientedBox getBoundingBox() {
    // bounds is a shared buffer: the returned box is overwritten by the next bounds call, so copy
    // it to keep it.
    bounds.reset();
    for (final SceneNode c : children) {
      if (c instanceof SceneKey) {
        bounds.union(c.createShape(c.getTranslation(), c.getRotation()));
      }
    }
    return bounds;
  }

  /**
   * @return union of the bounds of the model children.
   */
  public final OrientedBox getChildrenBoundsLocal() {
    bounds.reset();
    for (final SceneNode c : children) {
      if (c instanceof SceneKey) {
        bounds.union(c.getMaxBounds());
      }
    }
    return bounds;
  }

  @Override
  public final Map<FurnitureNode, OrientedBox> getSubObjects() {
    Map<FurnitureNode, OrientedBox> map = new HashMap<>();
    for (SceneNode child : children) {
      if (child instanceof SceneKey) {
        // Keyed by this node, so several SceneKey children overwrite each other and only the last
        // shape is kept.
        map.put(this, child.createShape(this.getTranslation(), this.getRotation()));
      } else if (child.isPickable()) {
        map.putAll(child.getSubObjects());
      }
    }
    return map;
  }

  @Override
  public final boolean isDirty() {
    return marked;
  }

  public final void setMarked(final boolean marked) {
    this.marked = marked;
    // Marking also sets visibility, and the collision test in placeAccessoryInSlot depends on it.
    visible2 = marked;
  }

  public final void setOptionNames(final ArrayList<String> optionNames) {
    if (optionNames != null) {
      this.optionNames.clear();
      this.optionNames.addAll(optionNames);
    } else {
      // A null argument replaces the list with null, unlike setTags, which ignores null.
      this.optionNames = null;
    }
  }

  public final void setTags(final ArrayList<String> tags) {
    if (tags != null) {
      this.tags.clear();
      this.tags.addAll(tags);
    }
  }

  @Override
  public Vector3 getOrientedOffset(final Model3D.Orientation o) {
    // This adds the offset to the shared anchor and POI position data, so each call shifts them
    // again. Throws if model is null.
    final Vector3 ret = this.model.getOrientedOffset(o);

    if (this.slotConfig != null) {
      for (final AnchorPoint fa : this.slotConfig.females) {
        if (fa != null) {
          fa.position.add(ret);
        }
      }

      if (this.config != null) {
        Iterator configurations = this.config.configurations.iterator();
        while (configurations.hasNext()) {
          ((AnchoredPoi) configurations.next()).position.add(ret);
        }
        Iterator informations = this.config.informations.iterator();
        while (informations.hasNext()) {
          ((BasicPoi) informations.next()).position.add(ret);
        }
      }
    }

    onTransformChanged(false, true);

    return ret;
  }

  /**
   * Sets the offset to the side center of the bounds for a wall orientation, to the bottom center
   * otherwise.
   */
  @Override
  public final void setOrientation(Model3D.Orientation o) {
    // For a wall the offset is the side centre; for every other orientation it is the bottom
    // centre.
    OrientedBox b = getMaxBounds();
    Vector3 offset = o == Model3D.Orientation.wall ? b.getSideCenter() : b.getBottomCenter();

    this.offset.set(offset);
  }

  public final Quaternion getModelRotation() {
    return model.getRotation();
  }

  public final void setMarkerLayout(
      final Model3D.MarkerCenter center,
      final Model3D.AxisPosition x,
      final Model3D.AxisPosition y,
      final Model3D.AxisPosition z,
      final Vector3 offset) {
    if (center != null) {
      this.markerCenter = center;
    }
    if (x != null) {
      this.xAxisPosition = x;
    }
    if (y != null) {
      this.yAxisPosition = y;
    }
    if (z != null) {
      this.zAxisPosition = z;
    }
    if (offset != null) {
      this.markerOffset = offset;
    }
  }

  /** Applies the axis conversion rotation to the anchors and the points of interest. */
  public final void applyAxisConversion() {
    for (final AnchorPoint anchor : slotConfig.females) {
      if (anchor.position != null) {
        // Positions are rotated by the conversion, while rotations are pre-multiplied by its
        // inverse. Calling this twice applies the conversion twice.
        Fonts.upRotation.transform(anchor.position);
      }
      if (anchor.rotation != null) {
        anchor.rotation.mulLeft(Fonts.upRotation.cpy().conjugate());
      }
    }
    if (config != null) {
      if (config.configurations != null) {
        Iterator configurations = config.configurations.iterator();
        while (configurations.hasNext()) {
          final AnchoredPoi poi = (AnchoredPoi) configurations.next();
          if (poi.position != null) {
            Fonts.upRotation.transform(poi.position);
          }
          if (poi.rotation != null) {
            poi.rotation.mulLeft(Fonts.upRotation.cpy().conjugate());
          }
        }
      }
      if (config.informations != null) {
        Iterator informations = config.informations.iterator();
        while (informations.hasNext()) {
          final BasicPoi poi = (BasicPoi) informations.next();
          if (poi.position != null) {
            Fonts.upRotation.transform(poi.position);
          }
          if (poi.rotation != null) {
            poi.rotation.mulLeft(Fonts.upRotation.cpy().conjugate());
          }
        }
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }

  public final void setLayer(final int layer) {
    // Put the root in the paused state before changing the layer.
    SceneNode root = SceneNode.getRoot(this);
    // The root is paused before any layer change.
    root.setMode(SceneObject.ObjectState.PAUSED);
    mode = layer;
    for (final SceneNode c : children) {
      if (c instanceof RenderableBase) {
        c.setBodyMode(layer);
      }
    }
  }

  public final AnchoredPoint findAccessoryById(final long id) {
    for (final SceneNode child : children) {
      if (child.isPickable()) {
        final AnchoredPoint anchoredPoint = (AnchoredPoint) child;
        if (anchoredPoint.furnitureId == id) {
          return anchoredPoint;
        } else {
          final AnchoredPoint found = anchoredPoint.findAccessoryById(id);
          if (found != null) {
            return found;
          }
        }
      }
    }
    return null;
  }

  /**
   * @return array of {@link ConfigPoint}
   */
  public final Array<PointOfInterestRepresentation> getPoiChildren() {
    final Array<PointOfInterestRepresentation> inspect = new Array<>();
    for (final SceneNode sn : children) {
      if (sn.getAttachment() != null && sn.getAttachment().asConfigPoint() != null) {
        inspect.add((ConfigPoint) sn);
      }
    }
    return inspect;
  }

  public final boolean hasSelectedDescendant() {
    if (this.selected) {
      return true;
    }
    for (final SceneNode child : children) {
      if (child.isPickable()) {
        final AnchoredPoint anchoredPoint = (AnchoredPoint) child;
        if (anchoredPoint.selected) {
          return true;
        }
        if (anchoredPoint.hasSelectedDescendant()) {
          return true;
        }
      }
    }
    return false;
  }
}
