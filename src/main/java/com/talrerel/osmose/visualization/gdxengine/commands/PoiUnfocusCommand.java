package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.core.InteractionState.PoiMode;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.scene.PointOfInterest;
import com.talrerel.osmose.visualization.gdxengine.tools.AccessoryTool.Mode;

public final class PoiUnfocusCommand extends Command {
  public PoiUnfocusCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdPOIUnfocus";
  }

  @Override
  protected void perform() {

    switch (context.interactionState.displayMode) {
      case POI:
        // The current POI is refocused when it has no renderable or its renderable is not fixed.
        // If there is no focus or the renderable is fixed, the accessory tool returns to FREE
        // mode.
        if (((context.interactionState.focusedPoi != null) &&
            (context.interactionState.focusedPoi.getRenderable() != null) &&
            !context.interactionState.focusedPoi.getRenderable().isFixed()) ||
            ((context.interactionState.focusedPoi != null) &&
                (context.interactionState.focusedPoi.getRenderable() == null))) {
          context.interactionState.setFocusedPoi(context.interactionState.focusedPoi);
        } else {
          context.interactionState.accessoryTool.setMode(Mode.FREE);
        }
        break;
      case FLOORPLAN:
        // In floorplan mode focus is always cleared. Tweens are disabled only when POIs are
        // invisible.
        context.interactionState.setFocusedPoi((PointOfInterest) null);
        if (context.interactionState.currentMode == PoiMode.POI_UNVISIBLE) {
          context.interactionState.tweenManager.setEnabled(false);
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void undo() {

  }
}
