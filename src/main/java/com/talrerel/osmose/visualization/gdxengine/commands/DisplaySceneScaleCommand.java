/*
 * Command that shows or hides the render layer's measure by passing its flag to setMeasureVisible.
 * Undo passes the negated flag.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Show or hide the scene scale.
 */
public final class DisplaySceneScaleCommand extends Command {
  public boolean scaleVisible;

  /**
   * Default constructor.
   */
  public DisplaySceneScaleCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdDisplaySceneScale";
  }

  @Override
  protected final void perform() {
    context.renderLayer.setMeasureVisible(scaleVisible);
  }

  @Override
  protected final void undo() {
    // No prior state is saved, so with scaleVisible false undo calls setMeasureVisible(true)
    // regardless of what was shown before.
    context.renderLayer.setMeasureVisible(!scaleVisible);
  }
}
