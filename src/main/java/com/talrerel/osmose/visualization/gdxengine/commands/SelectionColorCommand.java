/*
 * Command that hands color to the static VisualizationEngine.setHighlightColor, an engine-wide
 * setting; undo is empty, so the previous colour is not restored.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class SelectionColorCommand extends Command {
  public Color color;

  public SelectionColorCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdSelectionColor";
  }

  @Override
  protected void perform() {
    VisualizationEngine.setHighlightColor(color);
  }

  @Override
  protected void undo() {
  }
}
