/*
 * Draws a point-of-interest marker as two concentric circles plus an icon sprite, and answers
 * screen hit tests for it. The constructor picks tints by kind and fetches its icon textures from
 * AssetDisposer.mainAssets. setScene binds the marker to its PointOfInterestRepresentation. Each
 * update copies the POI's alpha and anchor, chooses the icon from the POI mode and config point
 * state, and sizes the circle, hit area and draw position. drawShapes and drawSprites then draw
 * using the values update last set. update dereferences markerCircle, hitArea and drawPosition,
 * which this class never creates, so they must be assigned before update runs.
 */
package com.talrerel.osmose.visualization.gdxengine.render.poi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;

public final class PoiMarker extends BaseRenderer {
  /**
   * The three state icon paths are resolved against SceneListener.iconPath and looked up by that
   * key in the shared asset store.
   */
  public static final String CONFIG_ICON_PATH = SceneListener.iconPath + "poic_config.png";
  public static final String COLOR_ICON_PATH = SceneListener.iconPath + "poic_color.png";
  public static final String SELECTED_ICON_PATH = SceneListener.iconPath + "poi_selected.png";
  /**
   * Fill colour used for SECONDARY markers, whose stroke is white.
   */
  private static final Color DARK_GREEN = new Color(0.156F, 0.403F, 0.188F, 1.0F);
  /**
   * Shared by all PRIMARY markers and re-read on every update, so reassigning darkColor or
   * lightColor recolours existing markers on their next frame.
   */
  public static Color darkColor;
  public static Color lightColor;
  /**
   * Its centre follows the POI anchor; its radius is half the icon width plus density.
   */
  public Circle markerCircle;
  public Vector2 drawPosition;
  public final Vector2 position;
  public float density;
  /**
   * Same centre as markerCircle with 1.5 times its radius, so taps register a little outside the
   * drawn marker.
   */
  public Circle hitArea;
  private final Texture configTexture;
  private final Texture colorTexture;
  private final Texture selectedTexture;
  private final Texture typeTexture;
  private PointOfInterestRepresentation poi;
  private Color strokeTint;
  private Color fillTint;
  private final int kind;
  /**
   * Copied from the POI in setScene and update; both draw calls use it, and containsPoint uses it
   * to ignore taps when nearly invisible.
   */
  private float alpha;
  public TextureRegion region;

  public PoiMarker(final Vector2 position, final String typePath, final int kind) {
    super();
    this.kind = kind;
    // Only PRIMARY and SECONDARY kinds receive tints here; update repeats the same choice every
    // frame.
    if (kind == PointOfInterestRepresentation.IconType.PRIMARY) {
      this.fillTint = PoiMarker.darkColor;
      this.strokeTint = PoiMarker.lightColor;
    } else if (kind == PointOfInterestRepresentation.IconType.SECONDARY) {
      this.fillTint = PoiMarker.DARK_GREEN;
      this.strokeTint = Color.WHITE;
    }
    this.typeTexture = AssetDisposer.mainAssets.get(typePath);
    this.configTexture = AssetDisposer.mainAssets.get(PoiMarker.CONFIG_ICON_PATH);
    this.colorTexture = AssetDisposer.mainAssets.get(PoiMarker.COLOR_ICON_PATH);
    this.selectedTexture = AssetDisposer.mainAssets.get(PoiMarker.SELECTED_ICON_PATH);
    if (AssetDisposer.initialized) {
      // no textures available: start with an empty region
      this.region = new TextureRegion();
    } else {
      // Otherwise the region starts out covering the whole type icon.
      this.region = new TextureRegion(this.typeTexture);
    }
    this.position = position;
    // Screen density doubles as the ring width between the two circles, and it also pads the
    // circle radius.
    this.density = Gdx.graphics.getDensity();
  }

  @Override
  public final void setScene(final SceneGroup scene) {
    super.setScene(scene);
    // The scene must be a PointOfInterestRepresentation or null; any other SceneGroup makes this
    // cast throw ClassCastException.
    this.poi = (PointOfInterestRepresentation) scene;
    if (this.poi != null) {
      this.alpha = this.poi.alpha;
    }
  }

  @Override
  public final void update() {
    super.update();
    if (this.poi != null) {
      this.alpha = this.poi.alpha;
      this.markerCircle.setPosition(this.poi.anchorPosition.cpy().x, this.poi.anchorPosition.y);
      // The icon, circle radius and hit area are refreshed only for config points; other POIs keep
      // their earlier values and only move.
      if (this.poi.asConfigPoint() != null) {
        // Focus mode overrides the point state and always shows the selected icon. States other
        // than the three listed leave the region unchanged.
        if (this.poi.poiMode == PoiController.PoiMode.POI_FOCUS) {
          this.region.setRegion(this.selectedTexture);
        } else {
          final int pointState = this.poi.asConfigPoint().pointState;
          if (pointState == ConfigPoint.PointState.PLACED) {
            this.region.setRegion(this.typeTexture);
          } else if (pointState == ConfigPoint.PointState.FULL_POI) {
            this.region.setRegion(this.configTexture);
          } else if (pointState == ConfigPoint.PointState.FULL_POI_WITH_ACCESSORY) {
            this.region.setRegion(this.colorTexture);
          }
        }
        // The half-width uses integer division, so a 49-pixel icon gives 24. For example, a
        // 48-pixel icon at density 2 gives radius 26 and a hit radius of 39.
        this.markerCircle.setRadius(this.region.getRegionWidth() / 2 + this.density);
        this.hitArea.set(this.markerCircle);
        this.hitArea.setRadius(this.hitArea.radius * 1.5f);
      }
      // Centres the icon on the circle. With the circle at (100, 200) and a 48×48 region, the
      // icon's corner lands at (76, 176).
      this.drawPosition.set(this.markerCircle.x - this.region.getRegionWidth() / 2, this.markerCircle.y - this.region.getRegionHeight() / 2);
      if (this.kind == PointOfInterestRepresentation.IconType.PRIMARY) {
        this.strokeTint = PoiMarker.lightColor;
        this.fillTint = PoiMarker.darkColor;
      } else if (this.kind == PointOfInterestRepresentation.IconType.SECONDARY) {
        this.strokeTint = Color.WHITE;
        this.fillTint = PoiMarker.DARK_GREEN;
      }
    }
  }

  @Override
  public final void drawSprites(final SpriteBatch batch) {
    // The icon is tinted with the stroke colour's RGB and the POI alpha.
    batch.setColor(this.strokeTint.r, this.strokeTint.g, this.strokeTint.b, this.alpha);
    batch.draw(this.region, this.drawPosition.x, this.drawPosition.y, (float) this.region.getRegionWidth(), (float) this.region.getRegionHeight());
    // The batch colour is reset to opaque white so that sprites drawn later are not tinted.
    batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
  }

  @Override
  public final boolean containsPoint(final Vector2 bitmask) {
    // A marker with alpha at or below 0.001 never reports a hit, even where its hit area covers
    // the point.
    return this.alpha > 0.001f && this.hitArea.contains(bitmask);
  }

  @Override
  public final void drawShapes(final ShapeRenderer shapeRenderer) {
    if (this.markerCircle != null) {
      // The outer circle is drawn in the stroke tint. The fill-tint circle drawn after it is
      // density smaller in radius, which leaves a ring density wide.
      shapeRenderer.setColor(this.strokeTint.r, this.strokeTint.g, this.strokeTint.b, this.alpha);
      shapeRenderer.circle(this.markerCircle.x, this.markerCircle.y, this.markerCircle.radius);
      shapeRenderer.setColor(this.fillTint.r, this.fillTint.g, this.fillTint.b, this.alpha);
      shapeRenderer.circle(this.markerCircle.x, this.markerCircle.y, this.markerCircle.radius - this.density);
    }
  }

  /**
   * The textures belong to the shared AssetDisposer.mainAssets store and are not released here.
   */
  @Override
  public final void dispose() {
  }

  static {
    // Default tints for PRIMARY markers until other code reassigns these static fields.
    PoiMarker.darkColor = Color.BLACK;
    PoiMarker.lightColor = Color.WHITE;
  }
}
