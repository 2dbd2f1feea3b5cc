/*
 * Base scene group for POI markers. It keeps a local direction and anchor, caches a small oriented
 * pick box, and computes a larger box per call. setRenderer projects the node to screen
 * coordinates and may hide unmovable config points. addRepresentation attaches PoiMarker children
 * with a circular hit area. setPoiMode and restoreState switch between modes and remember the
 * previous one. In POI_DEBUG mode, activate and deactivate do nothing and a green arrow shows the
 * direction.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.profile.CupboardDoor;
import com.talrerel.osmose.visualization.gdxengine.profile.SlidingDoorsModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController.PoiMode;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Arrow3D;
import com.talrerel.osmose.visualization.gdxengine.render.poi.PoiMarker;

public abstract class PointOfInterestRepresentation extends SceneGroup {

  public static final String primaryIconPath =
      SceneListener.iconPath + "poic_add.png";
  public static final String secondaryIconPath =
      SceneListener.iconPath + "poic_add.png";

  /**
   * A 10-unit cube used as the size of both the min and max bounds.
   */
  private static final Vector3 defaultSize = new Vector3(10, 10, 10);

  /**
   * Cached pick box built lazily by getMinBounds and rebuilt whenever the node's translation no
   * longer matches the box pivot.
   */
  protected OrientedBox renderable;
  public FurnitureNode anchor;
  protected final Vector3 direction = new Vector3();

  protected Vector2 pointPosition, labelPosition;

  public final Vector2 screenPosition = new Vector2();
  public final Vector2 anchorPosition = new Vector2();

  /** Items linked to this point, and the configurations active on its furniture (null: any). */
  public final PoiInfo info = new PoiInfo();

  public static final class PoiInfo {
    public final java.util.ArrayList<String> linkedItems = new java.util.ArrayList<>();
    public java.util.ArrayList<String> activeConfigs;
  }

  public PointOfInterestRepresentation() {
    this.labelPosition = new Vector2();
    this.pointPosition = new Vector2();
  }

  public final Vector3 getWorldDirection() {
    // Door parents use the root's rotation. Any other parent is cast to FurnitureNode, so it must
    // be one.
    if (this.parent instanceof SlidingDoorsModel
        || this.parent instanceof CupboardDoor) {
      return this.direction.cpy().mul(SceneNode.getRoot(this).rotation);
    }
    return this.direction
        .cpy()
        .mul(((FurnitureNode) this.parent).getModelRotation());
  }

  @Override
  public final OrientedBox getMinBounds() {
    if (this.renderable == null) {
      this.renderable =
          new OrientedBox(
              this.getTranslation(), this.getWorldDirection(), defaultSize);
      this.renderable.setOrigin(this.getTranslation());
      this.renderable.rotate(SceneNode.getRoot(this).getRotation());
      // Pushes the box out along the world direction by defaultSize·direction / 3; for a unit
      // direction of (0,0,1) that is 10/3, about 3.33 units.
      this.renderable.translate(
          this.getWorldDirection()
              .setLength(defaultSize.dot(direction) / 3f));
    } else if (!this.renderable.pivot
        .cpy()
        .equals(this.getTranslation())) {
      this.renderable.setCenter(this.getTranslation());
      this.renderable.setOrigin(this.getTranslation());
      this.renderable.rotate(SceneNode.getRoot(this).getRotation());
      this.renderable.translate(
          this.getWorldDirection()
              .setLength(defaultSize.dot(direction) / 3f));
    }
    return this.renderable;
  }

  @Override
  public final OrientedBox getMaxBounds() {
    // Builds a fresh box on each call, centred half of defaultSize·direction ahead of position: 5
    // units for a unit axis direction.
    return new OrientedBox(
        this.position
            .cpy()
            .add(
                this.direction
                    .cpy()
                    .setLength(defaultSize.dot(direction) / 2f)),
        this.direction,
        defaultSize);
  }

  @Override
  public final void setRenderer(final CameraHolder view) {
    // The label, point and anchor screen positions all take the same projected x and y.
    final Vector3 projected = view.perspectiveCamera.project(this.getTranslation());
    this.labelPosition.set(projected.x, projected.y);
    this.pointPosition.set(projected.x, projected.y);
    this.anchorPosition.set(projected.x, projected.y);
    // a config point that cannot be moved is hidden, except in debug mode
    if (this.asConfigPoint() != null
        && !this.asConfigPoint().isMovable()
        && this.poiMode != PoiMode.POI_DEBUG) {
      this.setAlpha(0f);
    }
  }

  @Override
  public void apply(Visitor visitor) {

  }

  /**
   * Evaluation de la distance parcourue par le rayon avant d'intersecter la boite.
   */
  @Override
  public final float pickDistance(final Ray ray) {
    final Vector3 hit = new Vector3();
    // Returns the distance from the ray origin to the hit point, or -1 when the ray misses the
    // pick box.
    if (this.getMinBounds().intersectRay(ray, hit)) {
      return ray.origin.dst(hit);
    }

    return -1;
  }

  /**
   * Default of null; ConfigPoint overrides this to return itself, so callers can test the type
   * without instanceof.
   */
  public ConfigPoint asConfigPoint() {
    return null;
  }

  public InfoPoint asInfoPoint() {
    return null;
  }

  @Override
  public final void destroy() {
    // The anchor reference is cleared before the group's own destroy runs.
    this.anchor = null;
    super.destroy();
  }

  @Override
  public final void removeChild(final SceneRenderable renderableRepresentation) {
    // A marker is detached from this scene and loses its region before it is removed.
    if (renderableRepresentation instanceof PoiMarker) {
      renderableRepresentation.setScene((SceneGroup) null);
      ((PoiMarker) renderableRepresentation).region = null;
    }
    super.removeChild(renderableRepresentation);
  }

  protected final void addRepresentation(final int iconState) {
    PoiMarker poiMarker = null;

    // Only IconType.PRIMARY and SECONDARY produce a marker.
    switch (iconState) {
      case IconType.PRIMARY:
        poiMarker = new PoiMarker(this.pointPosition, primaryIconPath, iconState);
        break;
      case IconType.SECONDARY:
        poiMarker = new PoiMarker(this.pointPosition, secondaryIconPath, iconState);
        break;
      default:
        Gdx.app.log("Basepoint", "Erreur POIRepresentation");
        break;
    }

    poiMarker.setScene(this);
    this.addChild(poiMarker);
    // The radius is half the region width, using integer division, plus density. The hit area is
    // 1.5 times that: a 64-pixel region with density 2 gives 34 and 51.
    poiMarker.markerCircle =
        new Circle(
            poiMarker.position,
            poiMarker.region.getRegionWidth() / 2 + poiMarker.density);
    poiMarker.hitArea = new Circle(poiMarker.markerCircle);
    poiMarker.hitArea.setRadius(poiMarker.hitArea.radius * 1.5f);
    poiMarker.drawPosition = new Vector2();
  }

  public final Vector2 getPointPosition() {
    return this.pointPosition;
  }

  public static final class IconType {
    public static final int PRIMARY = 1;
    public static final int SECONDARY = 2;
  }

  /**
   * The alpha is applied to all the poi representations and the 3d mesh It is updated by the
   * PoiManager.
   */
  public float alpha;
  public PoiMode poiMode;
  private Arrow3D debugLine;

  public void setAlpha(final float alpha) {
    this.alpha = alpha;
  }

  public PoiMode previousState;

  public final void setPoiMode(final PoiMode newState) {
    // Records the mode being left, so restoreState can return to it.
    this.previousState = this.poiMode;
    this.poiMode = newState;
    // when entering the debug state, we activate a line which will help
    // to debug the ray casting
    if (this.poiMode == PoiMode.POI_DEBUG && this.debugLine == null) {
      this.debugLine =
          new Arrow3D(
              this.getTranslation(),
              this.getTranslation().cpy().add(this.getWorldDirection().setLength(50f)),
              new Material(ColorAttribute.createDiffuse(Color.GREEN)));

      this.debugLine.refresh();
      this.addChild(this.debugLine);
    }
  }

  @Override
  public final void activate() {
    // In debug mode activation is left unchanged; deactivate below follows the same rule.
    if (this.poiMode != PoiMode.POI_DEBUG) {
      super.activate();
    }
  }

  @Override
  public final void deactivate() {
    if (this.poiMode != PoiMode.POI_DEBUG) {
      super.deactivate();
    }
  }

  public final void restoreState() {
    // The debug arrow is hidden, not removed.
    if (this.debugLine != null) {
      this.debugLine.visible = false;
    }

    unregister();
    this.active = false;
    // Because setPoiMode records the current mode first, previousState afterwards holds the mode
    // that was just left.
    this.setPoiMode(this.previousState);
  }

  @Override
  public final PointOfInterestRepresentation getAttachment() {
    return this;
  }
}
