package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController.PoiMode;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

public final class PoiUnfocusCommand extends Command {
  public PoiUnfocusCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdPOIUnfocus";
  }

  @Override
  protected void perform() {

    switch (context.interactionState.displayMode) {
      case ADD_POI_AND_ACCESSORY_MENU: {
        // The current POI is refocused when it has no renderable or its renderable is not fixed.
        // If there is no focus or the renderable is fixed, the accessory tool (which only this
        // mode has) returns to FREE mode.
        final PointOfInterestRepresentation poi = context.interactionState.focusedPoi;
        final AnchoredPoint renderable =
            poi != null && poi.asConfigPoint() != null ? poi.asConfigPoint().linkedPoint : null;
        if (poi != null && (renderable == null || !renderable.fixed)) {
          context.interactionState.setFocusTarget(poi);
        } else {
          context.interactionState.accessoryTool.dispatch(ActionToolbar.ToolMode.FREE);
        }
        break;
      }
      case FULL_POI:
        // Without the accessory menu focus is always cleared. Tweens are disabled only when POIs
        // are invisible.
        context.interactionState.setFocusTarget(null);
        if (context.interactionState.currentMode == PoiMode.POI_UNVISIBLE) {
          context.interactionState.tweenManager.pause();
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
