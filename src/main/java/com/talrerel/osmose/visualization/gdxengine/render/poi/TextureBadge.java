/*
 * Draws a texture at its natural size, with a frame that extends 3 pixels beyond it, and hit-tests
 * points against that framed area. setTexture also copies the texture's size into the owning
 * scene, which must then be a non-null BaseRenderable. update recomputes the hit rectangle from
 * position and texture, so containsPoint reflects the state as of the last update. Until update
 * runs with a texture set, bounds keeps the empty Rectangle it was created with.
 */
package com.talrerel.osmose.visualization.gdxengine.render.poi;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.ui.BaseRenderable;

public final class TextureBadge extends BaseRenderer {
  public final Vector2 position;
  /**
   * The framed area used for hit tests, the texture plus 3 pixels on every side.
   */
  private final Rectangle bounds;
  private Texture texture;

  public TextureBadge() {
    super();
    this.position = new Vector2();
    this.bounds = new Rectangle();
  }

  @Override
  public final void drawSprites(final SpriteBatch batch) {
    if (this.texture != null) {
      // The texture's bottom-left corner is placed at position, at its own pixel size.
      batch.draw(this.texture, this.position.x, this.position.y);
    }
  }

  @Override
  public final void drawShapes(final ShapeRenderer renderer) {
    if (this.texture != null) {
      renderer.setColor(Color.BLACK);
      // A black rectangle 3 pixels larger on every side, then a white one exactly the texture's
      // size. A 32×32 texture at (10, 10) gives a black rectangle of (7, 7, 38, 38) and a white
      // one of (10, 10, 32, 32).
      renderer.rect(this.position.x - 3.0f, this.position.y - 3.0f, (float) (this.texture.getWidth() + 6), (float) (this.texture.getHeight() + 6));
      renderer.setColor(Color.WHITE);
      renderer.rect(this.position.x, this.position.y, (float) this.texture.getWidth(), (float) this.texture.getHeight());
    }
  }

  public final void setTexture(final Texture texture) {
    this.texture = texture;
    // A null texture clears drawing but leaves the scene's recorded width and height as they were.
    if (texture != null) {
      ((BaseRenderable) this.scene).height = texture.getHeight();
      ((BaseRenderable) this.scene).width = texture.getWidth();
    }
  }

  @Override
  public final boolean containsPoint(final Vector2 bitmask) {
    return this.bounds.contains(bitmask);
  }

  @Override
  public final void update() {
    if (this.texture != null) {
      // Uses the same 3-pixel margin as the black frame, so the hit area matches what drawShapes
      // outlines.
      this.bounds.set(this.position.x - 3.0f, this.position.y - 3.0f, (float) (this.texture.getWidth() + 6), (float) (this.texture.getHeight() + 6));
    }
  }
}
