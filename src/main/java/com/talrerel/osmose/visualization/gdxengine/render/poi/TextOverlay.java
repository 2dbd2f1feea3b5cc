/*
 * Draws a set of indexed text lines and textured quads over the scene, plus a background panel
 * whose size grows as lines are added. Each added line measures its text, sets its colour and
 * widens or lengthens bounds. drawSprites then paints the quads first and the text on top, while
 * drawShapes paints the panel. bounds is shared state that refresh resets to its initial values.
 */
package com.talrerel.osmose.visualization.gdxengine.render.poi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.helpers.RenderException;

import java.util.HashMap;
import java.util.Map;

public class TextOverlay extends BaseRenderer {
  public static final Color panelColor = new Color(0.8f, 0.8f, 0.8f, 0.6f);
  public final BitmapFont defaultFont;
  public final FreeTypeFontGenerator.FreeTypeFontParameter fontParameter;
  public final Map<Integer, TextLine> lines = new HashMap<>();
  public final Array<TextureQuad> quads = new Array<>();
  public final LineBounds bounds = new LineBounds();
  public int padding = 10;
  public int margin = 15;
  public float alpha = 1;
  private Color textColor = Color.WHITE;

  public TextOverlay() {
    fontParameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
    // The font is generated once from the bundled TrueType file using the parameter's current
    // settings. The generator is disposed right away because only the generated font is kept.
    FreeTypeFontGenerator generator =
        new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    defaultFont = generator.generateFont(fontParameter);
    generator.dispose();
  }

  public final void setFontSize(int fontSize) {
    fontParameter.size = fontSize;
  }

  /**
   * Only replaces the text at an existing index and returns its measured width and height in that
   * line's font; the position and bounds are left as they were.
   */
  public final float[] setLineText(int lineIndex, String text) {
    final TextLine line = lines.get(lineIndex);
    if (line == null) throw new RenderException("Unable to set a text line that do not exists");
    line.text = text;
    final GlyphLayout glyphLayout = new GlyphLayout(line.font, text);
    return new float[] {glyphLayout.width, glyphLayout.height};
  }

  public final float[] addLine(int lineIndex, float linePosX, float linePosY, String text) {
    return addLineWithFont(lineIndex, linePosX, linePosY, text, defaultFont);
  }

  public final float[] addLineWithFont(
      int lineIndex, float linePosX, float linePosY, String text, BitmapFont font) {
    final TextLine line = new TextLine();
    line.font = font;
    final GlyphLayout glyphLayout = new GlyphLayout(line.font, text);
    line.posX = linePosX;
    // posY is the requested y shifted up by the text height.
    line.posY = linePosY + glyphLayout.height;
    line.text = text;
    // Sets the colour on the font object itself, so every line sharing that font, including
    // defaultFont, changes with it.
    line.font.setColor(textColor);
    // A line already stored at this index is replaced.
    lines.put(lineIndex, line);

    // Example with margin 15 and padding 10: text 100 wide and 20 high makes bounds at least 115
    // wide, adds 30 to their height, and returns {110, 30}.
    extendBounds(glyphLayout.width + margin, glyphLayout.height + padding);
    return new float[] {glyphLayout.width + padding, glyphLayout.height + padding};
  }

  public final void padBounds() {
    // Adds a 3-unit strip to the height without changing the width.
    extendBounds(bounds.width, 3);
  }

  /**
   * Width keeps the widest value seen while height accumulates, so lines stack: extending by 80x30
   * and then by 50x20 leaves 80x50.
   */
  public final void extendBounds(float width, float height) {
    bounds.width = Math.max(width, bounds.width);
    bounds.height = height + bounds.height;
  }

  public final void setTextColor(Color color) {
    // The stored colour is also applied to lines added later.
    for (TextLine line : lines.values()) line.font.setColor(color);
    textColor = color;
  }

  public void refresh() {
    if (bounds != null) bounds.reset();
  }

  @Override
  public final void drawSprites(SpriteBatch context) {
    for (TextureQuad quad : quads)
      context.draw(quad.texture, quad.drawX, quad.drawY, quad.drawWidth, quad.drawHeight);
    for (TextLine line : lines.values()) {
      // Keeps each font's RGB and sets alpha just before its draw, because one font may serve
      // several lines.
      line.font.setColor(
          line.font.getColor().r, line.font.getColor().g, line.font.getColor().b, alpha);
      line.font.draw(context, line.text, line.posX, line.posY);
    }
  }

  @Override
  public final void drawShapes(ShapeRenderer context) {
    // After construction or reset, minX is infinite, so the panel is skipped until bounds get a
    // finite origin and a non-zero size.
    if (bounds.width != 0
        && bounds.height != 0
        && !Float.isInfinite(bounds.minX)
        && !Float.isInfinite(bounds.minY)) {
      context.setColor(bounds.color);
      context.rect(bounds.minX, bounds.minY, bounds.width, bounds.height);
    }
  }

  @Override
  public final boolean containsPoint(Vector2 point) {
    // The overlay never reports hits.
    return false;
  }

  @Override
  public void dispose() {
    super.dispose();
    // Only the font this class generated is disposed; fonts passed to addLineWithFont stay with
    // their owner.
    defaultFont.dispose();
  }

  public static final class TextLine {
    public String text;
    public float posX;
    public float posY;
    public BitmapFont font;
  }

  public static final class LineBounds {
    /**
     * These fields start at the same values that reset restores.
     */
    Color color = Color.BLACK;
    float minX = Float.POSITIVE_INFINITY;
    float minY = 0;
    float width = 0;
    float height = 0;

    public final void reset() {
      color = Color.BLACK;
      minX = Float.POSITIVE_INFINITY;
      minY = 0;
      width = 0;
      height = 0;
    }
  }

  /**
   * A texture drawn stretched into an integer screen rectangle.
   */
  public static final class TextureQuad {
    public Texture texture;
    public int drawX;
    public int drawY;
    public int drawWidth;
    public int drawHeight;
  }
}
