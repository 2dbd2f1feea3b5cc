/*
 * Disabled, hidden scene group that shows a textured FloorGrid of the given width and depth once
 * build is called. The constructor only stores values and offsets the group. build creates, models
 * and attaches the grid, and every call adds another grid child.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.FloorGrid;

public final class Sprite extends SceneGroup {

  private final Vector3 position = new Vector3();
  private float width;
  private float spriteHeight;
  private Texture texture;
  private Pixmap pixmap;

  Sprite(
      final Vector3 worldPosition,
      final Vector3 orientation,
      final float w,
      final float h,
      final Texture texture,
      final String name) {
    super();
    this.setNameFromPath(name);
    this.setBodyMode(BodyMode.DEFAULT);
    setEnabled(false);
    this.visible = false;

    this.position.set(worldPosition);
    this.width = w;
    this.spriteHeight = h;
    this.texture = texture;
    this.pixmap = null;
    // The orientation argument is applied through translate, with false as its flag.
    this.translate(orientation, false);
  }

  public final void build() {
    final FloorGrid floor = new FloorGrid();
    floor.width = this.width;
    floor.depth = this.spriteHeight;
    // The stored world position goes to the grid as its normal, and the group's current
    // translation goes to it as its position.
    floor.normal = this.position;
    floor.position = this.getTranslation();

    // A supplied texture takes precedence. Otherwise a Texture is built from pixmap when one is
    // set, and if both are null the grid gets no texture here.
    if (this.texture != null) {
      floor.texture = this.texture;
    } else if (pixmap != null) {
      floor.texture = new Texture(this.pixmap);
    }
    floor.setScene(this);
    floor.createModel();
    this.addChild(floor);
  }
}
