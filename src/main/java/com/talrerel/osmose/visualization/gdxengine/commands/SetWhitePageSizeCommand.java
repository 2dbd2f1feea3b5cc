/*
 * Command that passes its Vector2 to the scene's setFootprint. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Update the white page size.
 */
public final class SetWhitePageSizeCommand extends Command {
  public Vector2 whitePageSize;

  /**
   * Default constructor.
   */
  public SetWhitePageSizeCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdSetWhitePageSize";
  }

  @Override
  protected final void perform() {
    Vector2 footprint = whitePageSize;
    // context.scene is not null-checked, so a scene must exist when perform runs. The vector
    // reference is passed as it is.
    context.scene.setFootprint(footprint);
  }

  @Override
  protected final void undo() {

  }
}
