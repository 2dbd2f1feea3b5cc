/*
 * Command that sets the engine's primary color field from ambientColor and passes highlightColor
 * to a static engine setter. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Set the scene colors.
 */
public final class SetSceneColorsCommand extends Command {
  public Color ambientColor;
  public Color highlightColor;

  /**
   * Default constructor.
   */
  public SetSceneColorsCommand(final VisualizationEngine engine) {
    super(engine);
  }

  @Override
  protected final void perform() {
    context.primaryColor = ambientColor;
    // The ambient color goes to an instance field of this context, while the highlight color goes
    // to static engine state.
    VisualizationEngine.setHighlightColor(highlightColor);
  }

  @Override
  protected final void undo() {

  }
}
