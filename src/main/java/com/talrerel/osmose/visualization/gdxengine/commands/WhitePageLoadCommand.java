package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Load the white page image and name.
 */
public final class WhitePageLoadCommand extends Command {
  public Pixmap pixmap;
  public String pageName;


  public WhitePageLoadCommand(final VisualizationEngine aCtx) {
    super(aCtx);
    name = "CmdWhitePageLoad";
  }

  /**
   * Perform white page loading.
   */
  @Override
  protected final void perform() {
    // A null pixmap keeps the current image, but the page name is still set, even when it is null.
    if (pixmap != null) {
      context.snapper.setWhitePage(pixmap);
    }
    context.snapper.setPageName(pageName);
  }

  /**
   * Undo white page loading.
   */
  @Override
  public final void undo() {

  }
}
