/*
 * Lays out a label panel from LabelContent as a stack of text lines in four font sizes, plus an
 * optional bordered header line. The constructor generates the four fonts and sets margin and
 * padding according to SceneListener.displayDensity. setContent stores the content and runs
 * refresh. refresh walks the content's depth levels to place lines, adjusts the inherited bounds,
 * and adds the header. dispose releases the four fonts, except while the constructor is still
 * running.
 */
package com.talrerel.osmose.visualization.gdxengine.render.poi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.geometry.ArSceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.helpers.DisplayDensity;
import com.talrerel.osmose.visualization.gdxengine.helpers.Fonts;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.LabelContent;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

import java.util.ArrayList;
import java.util.Map;

public final class TextPanel extends TextOverlay {
  private final BitmapFont detailsFont;
  private final BitmapFont descriptionFont;
  private final BitmapFont subtitleFont;
  private final BitmapFont titleFont;
  /**
   * Despite the name, this value is only used as the font size of the optional header line in
   * refresh.
   */
  private final int titleOffset;
  /**
   * True only around the SceneRenderer.remove call, so a dispose triggered from there returns
   * before touching fonts that do not exist yet.
   */
  private boolean initializing;
  private LabelContent content;

  public TextPanel() {
    super();
    this.initializing = true;
    SceneRenderer.remove(this);
    this.initializing = false;
    // Each font gets its own generator on the same TTF; the generators are disposed at the end of
    // the constructor, and the fonts are kept until dispose.
    final FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    final FreeTypeFontGenerator generator2 = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    final FreeTypeFontGenerator generator3 = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    final FreeTypeFontGenerator generator4 = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    final int density = SceneListener.displayDensity;
    // Title, subtitle, description and details sizes grow with display density. DENSITY_1 and the
    // fallback share the 15/13/12/11 sizes but differ in titleOffset and margin, while DENSITY_2
    // matches the fallback exactly.
    if (density == DisplayDensity.DENSITY_1) {
      this.titleFont = generator.generateFont(Fonts.createFontParameter(15, Color.BLACK, 0.0f, null));
      this.subtitleFont = generator2.generateFont(Fonts.createFontParameter(13, Color.BLACK, 0.0f, null));
      this.descriptionFont = generator3.generateFont(Fonts.createFontParameter(12, Color.BLACK, 0.0f, null));
      this.detailsFont = generator4.generateFont(Fonts.createFontParameter(11, Color.BLACK, 0.0f, null));
      this.titleOffset = 15;
      this.margin = 12;
      this.padding = 10;
    } else if (density == DisplayDensity.DENSITY_2) {
      this.titleFont = generator.generateFont(Fonts.createFontParameter(15, Color.BLACK, 0.0f, null));
      this.subtitleFont = generator2.generateFont(Fonts.createFontParameter(13, Color.BLACK, 0.0f, null));
      this.descriptionFont = generator3.generateFont(Fonts.createFontParameter(12, Color.BLACK, 0.0f, null));
      this.detailsFont = generator4.generateFont(Fonts.createFontParameter(11, Color.BLACK, 0.0f, null));
      this.titleOffset = 12;
      this.margin = 15;
      this.padding = 10;
    } else if (density == DisplayDensity.DENSITY_3) {
      this.titleFont = generator.generateFont(Fonts.createFontParameter(22, Color.BLACK, 0.0f, null));
      this.subtitleFont = generator2.generateFont(Fonts.createFontParameter(18, Color.BLACK, 0.0f, null));
      this.descriptionFont = generator3.generateFont(Fonts.createFontParameter(15, Color.BLACK, 0.0f, null));
      this.detailsFont = generator4.generateFont(Fonts.createFontParameter(14, Color.BLACK, 0.0f, null));
      this.titleOffset = 15;
      this.margin = 15;
      this.padding = 10;
    } else if (density == DisplayDensity.DENSITY_4) {
      this.titleFont = generator.generateFont(Fonts.createFontParameter(32, Color.BLACK, 0.0f, null));
      this.subtitleFont = generator2.generateFont(Fonts.createFontParameter(26, Color.BLACK, 0.0f, null));
      this.descriptionFont = generator3.generateFont(Fonts.createFontParameter(24, Color.BLACK, 0.0f, null));
      this.detailsFont = generator4.generateFont(Fonts.createFontParameter(22, Color.BLACK, 0.0f, null));
      this.titleOffset = 20;
      this.margin = 15;
      this.padding = 10;
    } else if (density == DisplayDensity.DENSITY_5 || density == DisplayDensity.DENSITY_6) {
      this.titleFont = generator.generateFont(Fonts.createFontParameter(42, Color.BLACK, 0.0f, null));
      this.subtitleFont = generator2.generateFont(Fonts.createFontParameter(36, Color.BLACK, 0.0f, null));
      this.descriptionFont = generator3.generateFont(Fonts.createFontParameter(34, Color.BLACK, 0.0f, null));
      this.detailsFont = generator4.generateFont(Fonts.createFontParameter(30, Color.BLACK, 0.0f, null));
      this.titleOffset = 25;
      this.margin = 15;
      this.padding = 10;
    } else {
      this.titleFont = generator.generateFont(Fonts.createFontParameter(15, Color.BLACK, 0.0f, null));
      this.subtitleFont = generator2.generateFont(Fonts.createFontParameter(13, Color.BLACK, 0.0f, null));
      this.descriptionFont = generator3.generateFont(Fonts.createFontParameter(12, Color.BLACK, 0.0f, null));
      this.detailsFont = generator4.generateFont(Fonts.createFontParameter(11, Color.BLACK, 0.0f, null));
      this.titleOffset = 12;
      this.margin = 15;
      this.padding = 10;
    }
    generator.dispose();
    generator2.dispose();
    generator3.dispose();
    generator4.dispose();
  }

  public final void setContent(final LabelContent content) {
    this.content = content;
    // Layout depends on content, so a new content object is always laid out at once.
    this.refresh();
  }

  @Override
  public final void refresh() {
    super.refresh();
    // refresh needs content to be set and all four sections present, since each section map is
    // dereferenced without a null check.
    final Map<LabelContent.Section, Map<Integer, ArrayList<String>>> sections = this.content.sections;
    final Map<Integer, ArrayList<String>> titles = sections.get(LabelContent.Section.TITLE);
    final Map<Integer, ArrayList<String>> subtitles = sections.get(LabelContent.Section.SUBTITLE);
    final Map<Integer, ArrayList<String>> descriptions = sections.get(LabelContent.Section.DESCRIPTION);
    final Map<Integer, ArrayList<String>> details = sections.get(LabelContent.Section.DETAILS);
    // The deepest level found across all four sections sets where the walk below starts.
    final int maxDepth = Math.max(Geometry.maxValue(titles.keySet()), Math.max(Geometry.maxValue(subtitles.keySet()), Math.max(Geometry.maxValue(descriptions.keySet()), Geometry.maxValue(details.keySet()))));
    // With summedSpacing fixed at 0, minY becomes exactly baseY and the height is left unchanged.
    final float summedSpacing = 0.0f;
    // yoffset is an int, so each float metric added to it is truncated by the compound assignment.
    int yoffset = this.margin;
    // Integer division happens before the float conversion: a 1080-pixel-high screen gives 108.
    final float baseY = Gdx.graphics.getHeight() / 10;
    final float margin = 75.0f;
    final Color background = TextOverlay.panelColor;
    // The local margin of 75 hides the margin field. With padding 10 this gives 65, and minX can
    // only move down toward it.
    final float desiredRight = margin - this.padding;
    final float previousWidth = bounds.width;
    bounds.minX = Math.min(desiredRight, bounds.minX);
    bounds.minY = baseY - summedSpacing;
    bounds.width = Math.max(previousWidth, bounds.width);
    bounds.height = bounds.height + summedSpacing;
    bounds.color = background;
    float[] metrics = null;
    int line = 0;
    int i = maxDepth;
    // Levels are walked from the highest key down to 0, so entries with higher keys receive
    // smaller y offsets, and negative keys are never visited. For example, with baseY 108 and
    // margin 15, the first line sits at y 123, and the second line sits at 143 if the first line's
    // second metric is 20.
    while (i >= 0) {
      final ArrayList<String> detailsEntry = details.get(i);
      final ArrayList<String> descriptionsEntry = descriptions.get(i);
      final ArrayList<String> subtitlesEntry = subtitles.get(i);
      final ArrayList<String> titlesEntry = titles.get(i);
      if (detailsEntry != null) {
        for (final String s : detailsEntry) {
          // The second value returned by addLineWithFont is added to yoffset as that line's
          // advance.
          metrics = this.addLineWithFont(line, 75.0f, baseY + yoffset, s, this.detailsFont);
          ++line;
          yoffset += metrics[1];
        }
      }
      if (descriptionsEntry != null) {
        for (final String s : descriptionsEntry) {
          metrics = this.addLineWithFont(line, 75.0f, baseY + yoffset, s, this.descriptionFont);
          ++line;
          yoffset += metrics[1];
        }
      }
      // A title or subtitle at this level is preceded by an unused line index and an extra 3
      // pixels, and padBounds runs before it.
      if (titlesEntry != null || subtitlesEntry != null) {
        ++line;
        yoffset += 3;
        this.padBounds();
      }
      if (subtitlesEntry != null) {
        for (final String s : subtitlesEntry) {
          metrics = this.addLineWithFont(line, 75.0f, baseY + yoffset, s, this.subtitleFont);
          ++line;
          // Each subtitle line gets 3 extra pixels of spacing after it.
          yoffset += metrics[1] + 3.0f;
        }
      }
      if (titlesEntry != null) {
        for (final String s : titlesEntry) {
          metrics = this.addLineWithFont(line, 75.0f, baseY + yoffset, s, this.titleFont);
          ++line;
          yoffset += metrics[1];
        }
      }
      --i;
    }
    this.setTextColor(ArSceneRenderer.OVERLAY_COLOR_1);
    // The header font is generated at size titleOffset with a 1-pixel black border and coloured
    // white. It sits at the fixed position (75, 50) under key 50 in lines.
    if (this.content.hasText) {
      this.setFontSize(this.titleOffset);
      fontParameter.borderWidth = 1.0f;
      fontParameter.borderColor = Color.BLACK;
      final String text = this.content.text;
      final TextOverlay.TextLine titleLine = new TextOverlay.TextLine();
      final FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
      titleLine.font = generator.generateFont(fontParameter);
      generator.dispose();
      titleLine.posX = 75.0f;
      titleLine.posY = 50.0f;
      titleLine.text = text;
      titleLine.font.setColor(Color.WHITE);
      this.lines.put(50, titleLine);
      // The border is cleared again because fontParameter is shared with later font generation.
      fontParameter.borderWidth = 0.0f;
    }
    this.padBounds();
    // Disabled content keeps its lines but collapses the bounds to zero size; enabled content
    // passes 0 and padding to extendBounds.
    if (!this.content.enabled) {
      bounds.width = 0.0f;
      bounds.height = 0.0f;
    } else {
      this.extendBounds(0.0f, this.padding);
    }
  }

  @Override
  public final void dispose() {
    // Returns early while the constructor's remove call is running, because the font fields are
    // not assigned at that point.
    if (this.initializing) {
      return;
    }
    super.dispose();
    this.titleFont.dispose();
    this.subtitleFont.dispose();
    this.descriptionFont.dispose();
    this.detailsFont.dispose();
  }
}
