package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.c.a.config.AnchoredPoi;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController.DisplayMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A POI marker that can be linked to an AnchoredPoint support. attachTo places it at the top
 * centre of the support's bounding box and nudges it aside when another point already sits there.
 * It then sets pointState from the active display mode, or falls back to PLACED when there is no
 * usable support. setAlpha then forces the HIDDEN and ADD_POI_AND_ACCESSORY_MENU states fully
 * transparent.
 */
public final class ConfigPoint extends PointOfInterestRepresentation {

  /**
   * Holds the same list object as the POI model it was built from.
   */
  public final List<String> anchorIds;
  public final List<String> anchorNames;

  public AnchoredPoint linkedPoint;

  /**
   * One of the PointState constants.
   */
  public int pointState;

  public boolean hasAccessory;
  public boolean pinned;

  public boolean shaded;
  public boolean standalone;
  public boolean matchRule;

  /**
   * Creation depuis un POI.
   *
   * @param poi POI model
   */
  public ConfigPoint(
      final AnchoredPoi poi, final FurnitureNode anchor) {
    super();

    this.anchorIds = poi.anchorIds;
    this.anchorNames = new ArrayList<>();
    this.pinned = true;

    // Two markers are added: first a secondary or primary one depending on shadePoi, then always a
    // primary one.
    this.addRepresentation(poi.shadePoi ? IconType.SECONDARY : IconType.PRIMARY);

    this.anchor = anchor;
    this.addRepresentation(IconType.PRIMARY);

    // A POI with no anchor ids starts as FULL_POI_WITH_ACCESSORY; otherwise it starts as PLACED.
    if (this.anchorIds.isEmpty()) {
      this.pointState = PointState.FULL_POI_WITH_ACCESSORY;
    } else {
      this.pointState = PointState.PLACED;
    }
  }

  @Override
  public final void apply(Visitor visitor) {
    visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "ConfigPoint (anchorIds : "
        + this.anchorIds
        + ", anchorNames : "
        + this.anchorNames
        + ")";
  }

  public final boolean isAnchored() {
    // True only when linked to a support whose max bounds have volume.
    return this.linkedPoint != null && this.linkedPoint.getMaxBounds().hasVolume();
  }

  public final boolean isMovable() {
    // Movable when the root scene is not dirty, or whenever pinned; the constructor sets pinned to
    // true.
    return !SceneNode.getRoot(this).isDirty()
        || this.pinned;
  }

  /**
   * Attachement au support qui est en argument.
   *
   * @param poi support d'attachment
   * @param otherPois tous les autres POI de la scene
   */
  public final void attachTo(
      final AnchoredPoint poi,
      final Array<PointOfInterestRepresentation> otherPois,
      final boolean keepPosition,
      final DisplayMode selectionEnabled) {
    // A null support unlinks the point; unless the position is kept, the point returns to
    // savedPosition.
    if (poi == null) {
      this.linkedPoint = null;
      if (!keepPosition) {
        this.translate(this.savedPosition, false);
      }
      this.pointState = PointState.PLACED;
      return;
    }

    // With keepPosition the point stays where it is and is linked only if the support's box has
    // volume.
    if (keepPosition) {
      if (poi.getMaxBounds().hasVolume()) {
        this.linkedPoint = poi;

        this.updatePointState(selectionEnabled);
      } else {
        this.linkedPoint = null;
        this.pointState = PointState.PLACED;
      }
    } else {
      // Starts from the reference point the box writes into offset, then adds half the box's Z
      // dimension along its Z axis; for example, a depth of 40 moves it 20 units along axisZ.
      final OrientedBox poiBox = poi.getMaxBounds();

      if (poiBox.hasVolume()) {
        final Vector3 offset = new Vector3();
        poiBox.updateSimplex(offset);
        final Vector3 center =
            offset.add(poiBox.axisZ.cpy().scl(poiBox.getDimensionZ() / 2f));

        this.translate(center, false);

        // shift the point if another visible point already sits at the same place
        final Vector3 P = this.getTranslation();
        final Vector3 v = new Vector3();
        // Another point counts as colliding when it is not this point, is either visible (alpha
        // above 0.001) or a child of the same support, and lies within a tenth of the box's X and
        // Y sizes. For a box 50 wide, that means closer than 5 in X. The first collision shifts
        // this point by one tenth of the X size along axisX and stops, so it moves at most once
        // and is not rechecked.
        for (int i = 0; i < otherPois.size; i++) {
          v.set(otherPois.get(i).getTranslation());

          if (otherPois.get(i) != this
              && (otherPois.get(i).alpha > 0.001f || otherPois.get(i).parent == poi)) {
            if (Math.abs(P.x - v.x) < poiBox.getDimensionX() / 10f
                && Math.abs(P.y - v.y) < poiBox.getDimensionY() / 10f) {
              final Vector3 translation =
                  poiBox.axisX.cpy().scl(poiBox.getDimensionX() / 10f);
              this.translate(translation, true);
              break;
            }
          }
        }

        this.linkedPoint = poi;

        this.updatePointState(selectionEnabled);
      } else {
        this.linkedPoint = null;
        this.translate(this.savedPosition, false);
        this.pointState = PointState.PLACED;
      }
    }
  }

  /**
   * Only the two listed modes change pointState; any other mode leaves it as it was.
   */
  private void updatePointState(final DisplayMode selectionEnabled) {
    switch (selectionEnabled) {
      case ADD_POI_AND_ACCESSORY_MENU:
        {
          this.pointState = PointState.ADD_POI_AND_ACCESSORY_MENU;
          break;
        }
      case FULL_POI:
        {
          this.pointState =
              this.hasAccessory
                  ? PointState.FULL_POI_WITH_ACCESSORY
                  : PointState.FULL_POI;
          break;
        }
      default:
        break;
    }
  }

  public final void alignDirection() {
    // Sets direction to the +Z axis rotated by this node's rotation, normalised to unit length.
    this.direction.set(new Vector3(Vector3.Z).mul(this.rotation.cpy()).nor());
  }

  /**
   * Integer codes stored in pointState.
   */
  public static final class PointState {
    public static final int PLACED = 1;
    public static final int FULL_POI = 2;
    public static final int FULL_POI_WITH_ACCESSORY = 3;
    public static final int HIDDEN = 4;
    public static final int ADD_POI_AND_ACCESSORY_MENU = 5;
  }

  /**
   * Position restored when the point is detached without keeping its position.
   */
  Vector3 savedPosition;

  @Override
  public final void setAlpha(final float alpha) {
    // In these two states the given alpha is ignored and 0 is stored, so the point stays
    // invisible.
    if (this.pointState == PointState.HIDDEN
        || this.pointState == PointState.ADD_POI_AND_ACCESSORY_MENU) {
      super.setAlpha(0);
    } else {
      super.setAlpha(alpha);
    }
  }

  @Override
  public final ConfigPoint asConfigPoint() {
    return this;
  }
}
