/*
 * Builds a hidden scene group that shows one image, loaded from an absolute file path, as a single
 * texture quad inside a TextOverlay. The quad sits 5 pixels from the right edge at y = 5. Both the
 * group and its view start invisible, and ScreenshotRenderer switches view.visible.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextOverlay;

/**
 * ImageOverlay.
 */
public final class ImageOverlay extends SceneGroup {

  public final ImageConfig config;
  public TextOverlay view;

  /**
   * Constructor.
   */
  public ImageOverlay(final ImageConfig c) {
    config = c;

    visible = false;
    view = new TextOverlay();
    view.setScene(this);
    addChild(view);

    final Texture logoTex = new Texture(Gdx.files.absolute(c.path));
    logoTex.setFilter(Texture.TextureFilter.Linear,
        Texture.TextureFilter.Linear);
    // Height is size - 5 and width is scaled by the texture aspect ratio. For example, size 105
    // and a 200x100 texture give a 100x200 quad, which on a 1920-wide screen is drawn at x = 1715.
    int towidth = c.size - 5;
    towidth = (int) (towidth * (float) logoTex.getWidth()
        / logoTex.getHeight());
    final TextOverlay.TextureQuad quad = new TextOverlay.TextureQuad();
    quad.texture = logoTex;
    quad.drawX = Gdx.graphics.getWidth() - towidth - 5;
    quad.drawY = 5;
    quad.drawWidth = towidth;
    quad.drawHeight = c.size - 5;
    view.quads.add(quad);
    view.refresh();
    view.visible = false;
  }


  /**
   * Image configuration.
   */
  public static final class ImageConfig {
    public final String path;
    public final int size;

    public ImageConfig(String path, int size) {
      super();
      this.path = path;
      this.size = size;
    }
  }
}
