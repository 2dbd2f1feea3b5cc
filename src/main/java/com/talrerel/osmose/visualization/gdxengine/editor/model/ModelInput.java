/*
 * Editor input for the white page: setWhitePage passes the page image to setPixmap, editing runs
 * through a FilledTool, and every change of points is republished to vertices subscribers as a
 * fresh list. Nothing is drawn over the page.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.model;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.google.common.collect.Lists;
import com.talrerel.osmose.visualization.gdxengine.editor.EditorInput;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.FilledTool;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.reactive.PublishSubject;

import java.util.List;

/**
 * Editor input of the white page: the photographed page is shown and a closed shape drawn on it.
 */
public final class ModelInput extends EditorInput {
  /**
   * Set only through setPageName; nothing here reads it.
   */
  public String pageName;
  /** The points placed on the page after each change, in page pixels with y from the bottom. */
  public PublishSubject<List<Vector2>> vertices = new PublishSubject<>();

  public ModelInput(final InputMultiplexer inputMultiplexer, final RenderModeManager manager) {
    super(inputMultiplexer, manager);
  }

  public void setWhitePage(final Pixmap page) {
    setPixmap(page);
  }

  public void setPageName(final String name) {
    pageName = name;
  }

  @Override
  protected RenderModeManager.RenderMode getMode() {
    // Ties this editor to the white-page render mode.
    return RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR;
  }

  @Override
  protected void drawOverlay() {}

  @Override
  public void onPointsChanged(final List<Vector2> points) {
    // A copy: the editor keeps changing its own list.
    vertices.publish(Lists.newArrayList(points));
  }

  @Override
  public ShapeEditor createEditor() {
    // A new FilledTool on every call.
    return new FilledTool();
  }
}
