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
    // The interaction state and the viewport hold the same rectangle references, so later changes
    // to one rectangle show up in both.
    context.interactionState.sceneBounds = sceneBounds;
    context.scene.viewport.sceneBounds = sceneBounds;
    context.interactionState.focusBounds = focusBounds;
    context.scene.viewport.focusBounds = focusBounds;
    PoiController interactionState = context.interactionState;
    // The camera bounds must be assigned before the check below, because active bounds are copied
    // from them.
    interactionState.cameraBounds = cameraBounds;
    // Outside of POI focus, the active bounds follow the camera bounds
    if (interactionState.focusState != PoiController.FocusState.POI_FOCUS) {
      // This copies values into the existing active rectangle instead of sharing the reference.
      // During POI focus the active bounds are left unchanged.
      interactionState.activeBounds.set(interactionState.cameraBounds);
    }
    context.scene.viewport.cameraBounds = cameraBounds;
  }

  @Override
  protected final void undo() {
  }
}
