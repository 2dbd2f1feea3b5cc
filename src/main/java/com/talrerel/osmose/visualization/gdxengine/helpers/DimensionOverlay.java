/*
 * Builds a hidden scene group holding one text overlay with two labelled lines, in a font
 * generated from a bundled TrueType file and sized by fontSize. The constructor works in order: it
 * attaches the child overlay, generates the font, adds the lines, sets the colour, then refreshes
 * the overlay. The group owns the font, and destroy disposes it after tearing down the group.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.geometry.ArSceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextOverlay;

import java.text.DecimalFormat;

import static com.talrerel.osmose.visualization.gdxengine.helpers.DisplayDensity.*;

/**
 * A hidden overlay showing two labelled lines, "Largeur" and "Hauteur". It owns a generated font,
 * which destroy frees.
 */
public final class DimensionOverlay extends SceneGroup {
  public TextOverlay overlay;
  public BitmapFont font;

  public DecimalFormat numberFormat;

  public DimensionOverlay() {
    visible = false;

    overlay = new TextOverlay();
    overlay.setScene(this);
    this.addChild(overlay);

    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    this.font = generator.generateFont(Fonts.createFontParameter(DimensionOverlay.fontSize(), Color.BLACK, 0, null));
    // The generator is only needed to produce the font, so it is released at once; the generated
    // font stays valid until destroy.
    generator.dispose();
    overlay.setFontSize(DimensionOverlay.fontSize());
    // The first argument is the line slot; the two labels share a vertical offset and differ only
    // in horizontal position.
    overlay.addLineWithFont(0, 150, 55, "Largeur : ", this.font);
    overlay.addLineWithFont(1, 450, 55, "Hauteur : ", this.font);
    overlay.setTextColor(ArSceneRenderer.OVERLAY_COLOR_1);

    overlay.refresh();

    this.numberFormat = new DecimalFormat();
    // Caps output at two fraction digits; for example, 1.234 is formatted as 1.23.
    numberFormat.setMaximumFractionDigits(2);
  }

  @Override
  public final void destroy() {
    super.destroy();
    font.dispose();
  }

  public static int fontSize() {
    // Maps screen density to a pixel size, with HDPI and DESKTOP sharing 25 and XXHDPI and XXXHDPI
    // sharing 42; anything unlisted falls through to 22.
    switch (SceneListener.displayDensity) {
      case LDPI:
        return 15;
      case MDPI:
        return 22;
      case HDPI:
      case DESKTOP:
        return 25;
      case XHDPI:
        return 32;
      case XXHDPI:
      case XXXHDPI:
        return 42;
    }
    return 22;
  }

}
