package com.talrerel.osmose.visualization.gdxengine.editor.model;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.editor.EditorInput;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.FilledTool;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;

/**
 * Editor input of the white page: the photographed page is shown and a closed shape drawn on it.
 */
public final class ModelInput extends EditorInput {
  public String pageName;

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
    return RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR;
  }

  @Override
  protected void drawOverlay() {}

  @Override
  public ShapeEditor createEditor() {
    return new FilledTool();
  }
}
