package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.math.Rectangle;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Setup the scene dimensions.
 */
public final class SetScreenDimensionCommand extends Command {
  public Rectangle sceneBounds;
  public Rectangle focusBounds;
  public Rectangle cameraBounds;

  /**
   * Default constructor.
   */
  public SetScreenDimensionCommand(final VisualizationEngine engine) {
    super(engine);
    name = "Screen Dimension";
  }

  @Override
  protected final void perform() {
    // The interaction state keeps the same rectangle references, so later changes to one
    // rectangle show up there: scene bounds are used while a POI is focused, camera bounds while
    // it is closed.
    PoiController interactionState = context.interactionState;
    interactionState.focusArea = sceneBounds;
    interactionState.focusBounds = focusBounds;
    // The camera bounds must be assigned before the check below, because active bounds are copied
    // from them.
    interactionState.closeArea = cameraBounds;
    // Outside of POI focus, the active bounds follow the camera bounds
    if (interactionState.currentMode != PoiController.PoiMode.POI_FOCUS) {
      // This copies values into the existing active rectangle instead of sharing the reference.
      // During POI focus the active bounds are left unchanged.
      interactionState.screenRect.set(interactionState.closeArea);
    }
  }

  @Override
  protected final void undo() {
  }
}
