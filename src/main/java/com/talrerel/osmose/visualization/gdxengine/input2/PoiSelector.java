package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.reactive.PublishSubject;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.InfoPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;

import java.util.List;

/**
 * Selects points of interest depending on what's nearest and pickable
 * In special mode, opens menu and/or selects accessories
 */
public final class PoiSelector extends HandlerRegistry.InputHandler {
  /**
   * Stream of selected POI entries
   */
  public final PublishSubject<PoiEntry> poiQueue = new PublishSubject<>();
  /**
   * Stream of selected focus targets
   */
  public final PublishSubject<FocusTarget> focusQueue = new PublishSubject<>();
  CameraHolder camera;
  public PoiController controller;

  PoiSelector() {}

  /**
   * Handles a pick: first POI hit, then anchored points of the selected furniture
   */
  @Override public final boolean handle(final ObjectRegistry.ObjectIndex index) {
    // Loop over all interesting groups
    for (
        final SceneNode node :
        index.groupsByDistance.values()
        ) {
      // Return first picked POI
      if (
          node instanceof
              PointOfInterestRepresentation
          ) {
        // The loop returns on the first point of interest found, so a nearer point always wins
        // over any anchored point further along the ray.
        final PointOfInterestRepresentation poi =
            (PointOfInterestRepresentation)
                node;
        // A point already in POI_FOCUS is not republished; focus is still set below, so the
        // method's result does not depend on this check.
        if (
            poi.poiMode !=
                PoiController.PoiMode.POI_FOCUS
            ) {
          queueSelectedPoi(
              poi
          );
        }

        // The handler's result is whatever setFocusTarget returns, even when nothing was queued.
        return controller
            .setFocusTarget(
                (PointOfInterestRepresentation)
                  node
            );
      }
    }
    /**
     * Anchored points are handled only while flag 0x40 is not set
     */
    if (
        (SceneListener.flags &
             64) !=
            64
        ) {
      // A nearest node that is not pickable yields no anchor, which skips the whole accessory
      // search.
      final SceneNode nearest =
          index.getNearest();

      // Access anchor point and root furniture
      final AnchoredPoint
          anchor =
          nearest != null &&
              nearest.isPickable()
          ? (AnchoredPoint)
            nearest
          : null;
      // The cast assumes the root of every pickable nearest node is a FurnitureNode; any other
      // root type throws here.
      final FurnitureNode
          parent =
          anchor != null
          ? (FurnitureNode)
            SceneNode.getRoot(
                anchor
            )
          : null;
      // If is highlighted model, attempt to add poi
      if (
          parent != null &&
              parent.hasSelectedDescendant(
              )
          ) {
        // Seek matching accessory
        search :
            for (
                final PointOfInterestRepresentation
                    representation :
                parent.getPois()
                ) {
              // Skip hidden points
              if (
                  representation.asConfigPoint(
                      ).pointState ==
                      ConfigPoint.PointState.HIDDEN
                  ) {
                // Hidden config points are never matched, even when they list the anchor's label.
                continue search;
              }
              // Point lists the anchor label and shares the anchor's parent
              if (
                  representation.asConfigPoint(
                      ).anchorIds.contains(
                      anchor.label
                  ) &&
                      representation.parent ==
                          anchor.parent
                  ) {
                // Poi selected from anchor raycast
                switch (
                    controller.displayMode
                    ) {
                  // In FULL_POI mode a matching point behaves like a directly picked point: queue
                  // it unless already focused, then set focus.
                  case
                      FULL_POI:
                    if (
                        representation.poiMode !=
                            PoiController.PoiMode.POI_FOCUS
                        ) {
                      queueSelectedPoi(
                          representation);
                    }

                    return controller.setFocusTarget(
                        representation
                    );
                  // The root is paused before the accessory menu opens; only FULL_POI and
                  // ADD_POI_AND_ACCESSORY_MENU return here, and any other mode continues the
                  // search.
                  case
                      ADD_POI_AND_ACCESSORY_MENU:
                    SceneNode.getRoot(
                        anchor
                    ).setMode(
                        SceneObject.ObjectState.PAUSED
                    );
                    return controller
                        .selectAccessory(
                            representation
                                .asConfigPoint(),
                            anchor,
                            ActionToolbar.ToolMode.FREE
                        );
                }
              }
            }
      }
    }
    /**
     * Deselect on white space.
     */
    if (
        controller.displayMode ==
            PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU
        ) {
      // Reached when no point of interest or accessory was taken, so the accessory selection is
      // cleared in menu mode.
      controller
          .selectAccessory(
              null,
              null,
              ActionToolbar.ToolMode.FREE
          );
    }

    // Focus is cleared only when the ray hit nothing at all; a hit on an unrelated node returns
    // false and keeps the current focus.
    return index.getNearest(
        ) ==
        null &&
        controller.setFocusTarget(
            (PointOfInterestRepresentation)
              null
        );
  }

  /**
   * Both streams are disposed; nothing is published after this call.
   */
  @Override public final void dispose() {
    poiQueue.dispose();
    focusQueue.dispose();
  }

  /**
   * Publishes the selected point to the focus or POI stream
   *
   * @param representation Poi.
   */
  private void queueSelectedPoi(
      final PointOfInterestRepresentation representation
  ) {
    // The point's anchor may be null, in which case both ids below stay at -1.
    final FurnitureNode furniture =
        representation.anchor;
    // Prepare
    final long itemId =
        furniture != null
        ? furniture.asAnchoredPoint() !=
                null
          ? furniture.asAnchoredPoint().getFurnitureId(
                    )
          : -1
        : -1;
    // targetId comes from the root furniture, which may differ from the point's own furniture
    // giving itemId.
    final long targetId;
    if (furniture != null) {
      final SceneNode
          root =
          SceneNode.getRoot(
              furniture
          );
      targetId =
          root instanceof
              FurnitureNode
          ? ((FurnitureNode)
                 root).getFurnitureId(
              )
          : -1;
    } else {
      targetId = -1;
    }
    // Project gives screen coordinates with y measured from the bottom; the marker flips it so y
    // runs from the top, e.g. projected y 100 on a 1080 high screen gives 980.
    final Vector3
        projected =
        camera.perspectiveCamera.project(
            representation.getTranslation(
                )
        );
    final Vector2
        screenMarker =
        new Vector2(
            projected.x,
            Gdx.graphics.getHeight(
                ) -
                projected.y
        );
    // Send
    final InfoPoint
        infoPoint =
        representation.asInfoPoint();
    // Info points publish only a focus target, never a PoiEntry.
    if (
        infoPoint !=
            null
        ) {
      // Info point: publish a focus target
      final FocusTarget
          focusTarget =
          new FocusTarget(
              infoPoint.label,
              targetId,
              screenMarker,
              infoPoint.position,
              infoPoint.rotation
          );
      focusQueue.publish(
          focusTarget
      );
    } else {
      // Config point: publish a POI entry
      final ConfigPoint
          configPoint =
          representation.asConfigPoint(
              );
      switch (
          controller.displayMode
          ) {
        case
            FULL_POI:
          if (
              configPoint !=
                  null
              ) {
            // Show POI
            final PoiRenderMode
                poiMode =
                configPoint.hasAccessory
                ? PoiRenderMode.SHADE
                : PoiRenderMode.POI_CLASSIC;
            // The entry is bound to a local inside the publish call; the local is not read
            // afterwards.
            PoiEntry
                poiEntry;
            poiQueue.publish(
                poiEntry =
                    new PoiEntry(
                        configPoint.anchorIds,
                        configPoint.anchorNames,
                        configPoint.name,
                        itemId,
                        targetId,
                        screenMarker,
                        configPoint.shaded,
                        configPoint.position,
                        configPoint.rotation,
                        poiMode
                    )
            );
          }
          break;
        case
            ADD_POI_AND_ACCESSORY_MENU:
          if (
              configPoint !=
                  null
              ) {
            // In menu mode an anchored point reactivates its linked point before the entry is
            // published.
            if (
                configPoint.isAnchored(
                    )
                ) {
              // Reactivate the linked point
              configPoint.linkedPoint.setMode(
                  SceneObject.ObjectState.ACTIVE
              );
            }
            // Add accessory
            poiQueue.publish(
                new PoiEntry(
                    configPoint.anchorIds,
                    configPoint.anchorNames,
                    configPoint.name,
                    itemId,
                    targetId,
                    screenMarker,
                    configPoint.shaded,
                    configPoint.position,
                    configPoint.rotation,
                    PoiRenderMode.ADD
                )
            );
          }
          break;
      }
    }
  }

  // <editor-fold desc="Subcomponents">

  /**
   * Selected info point with its screen location, position and rotation
   */
  public static final class
  FocusTarget {
    /**
     * The label/id.
     */
    public String label;
    /**
     * The item id.
     */
    public long itemId;
    /**
     * Current screen marker location.
     */
    public Vector2 screenPosition;
    /**
     * Position.
     */
    public Vector3 position;
    /**
     * Rotation.
     */
    public Quaternion
        rotation;

    /**
     * Stores the vector and quaternion references as given; later changes to them show through
     * this target.
     */
    FocusTarget(
        final String label,
        final long itemId,
        final Vector2 screenPosition,
        final Vector3 position,
        final Quaternion rotation
    ) {
      this.label = label;
      this.itemId = itemId;
      this.screenPosition = screenPosition;
      this.position = position;
      this.rotation = rotation;
    }
  }

  /**
   * Selected config point with its screen location and render mode
   */
  public static final class
  PoiEntry {
    public List<String> labels;
    public List<String> tags;
    public String title;
    public long itemId;
    public long targetId;
    public Vector2 screenPosition;
    /**
     * Takes the point's shaded value as passed by queueSelectedPoi.
     */
    public boolean shaded;
    public Vector3 position;
    public Quaternion rotation;
    public PoiRenderMode
        renderMode;

    /**
     * Instantiates a new PoiEntry object.
     *
     * @param labels
     *     List of labels.
     * @param tags
     *     List of tags.
     * @param title
     *     Title (name of point).
     * @param itemId
     *     Current target item id.
     * @param targetId
     *     targetId.
     * @param screenPosition
     *     Current screen marker location.
     * @param shaded
     *     Whether model is shaded.
     * @param position
     *     Position.
     * @param rotation
     *     Rotation.
     * @param renderMode
     *     {@link PoiRenderMode}
     */
    public PoiEntry(
        final List<String> labels,
        final List<String> tags,
        final String title,
        final long itemId,
        final long targetId,
        final Vector2 screenPosition,
        final boolean shaded,
        final Vector3 position,
        final Quaternion rotation,
        final PoiRenderMode renderMode
    ) {
      this.labels =
          labels;
      this.tags = tags;
      this.title = title;
      this.itemId = itemId;
      this.targetId =
          targetId;
      this.screenPosition =
          screenPosition;
      this.shaded = shaded;
      this.position =
          position;
      this.rotation =
          rotation;
      this.renderMode =
          renderMode;
    }
  } // </editor-fold>

// <editor-fold desc="Subcomponents">

  /**
   * How a POI entry is shown
   */
  public enum PoiRenderMode {
    /**
     * SHADE and POI_CLASSIC are set in FULL_POI mode and ADD in menu mode; REPLACE and DELETE are
     * not set in this class.
     */
    SHADE,
    REPLACE,
    ADD,
    DELETE,
    POI_CLASSIC
  } // </editor-fold>
}
