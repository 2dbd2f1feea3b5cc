/*
 * Command that loads a shape into the layout engine by name, first handing over a mask pixmap when
 * one is set. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Load a mask image into the editor.
 */
public final class EditorLoadCommand extends Command {
  public Pixmap maskImage;
  public String imageName;

  /**
   * Default constructor.
   */
  public EditorLoadCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdEditorLoad";
  }

  @Override
  protected final void perform() {
    // Load mask image
    if (maskImage != null) {
      context.layoutEngine.setPixmap(maskImage);
    }
    // loadShape runs whether or not a pixmap was supplied; a null maskImage only skips setPixmap.
    context.layoutEngine.loadShape(imageName);
  }

  @Override
  public final void undo() {

  }
}
