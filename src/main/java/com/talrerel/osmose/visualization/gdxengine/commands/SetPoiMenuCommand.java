/*
 * Command that sets the interaction state's display mode. For the add POI and accessory menu only,
 * it builds a new ModelPresenter wired to the state's updates, render layer, poi queue and clicked
 * visibility. It then replaces the overlay's precise panel with a new ActionToolbar bound to that
 * presenter.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPresenter;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.overlay.ToolbarScreen;

/**
 * Override current POI menu.
 */
public final class SetPoiMenuCommand extends Command {
  public PoiController.DisplayMode menuType;

  /**
   * Default constructor.
   */
  public SetPoiMenuCommand(final VisualizationEngine engine) {
    super(engine);
  }

  @Override
  protected final void perform() {
    PoiController interactionState = context.interactionState;
    PoiController.DisplayMode type = menuType;
    interactionState.displayMode = type;
    // Any other menu type only changes displayMode and leaves the existing tool and panel in
    // place.
    if (type == PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
      interactionState.accessoryTool =
          new ModelPresenter(
              interactionState.state.updates, interactionState.engine.renderLayer, interactionState, type);
      interactionState.accessoryTool.requests = interactionState.state.renderer.poiQueue;
      interactionState.accessoryTool.visibility = interactionState.state.helper.clicked;
      ToolbarScreen overlay = interactionState.overlayView;
      ModelPresenter tool = interactionState.accessoryTool;
      // Each run creates and adds a new panel, and the previous precisePanel is removed from
      // the stage.
      if (overlay.precisePanel != null) {
        // The old panel is removed first, so repeated runs leave only the newest precise panel on
        // the stage.
        overlay.precisePanel.remove();
      }
      overlay.precisePanel = new ActionToolbar(
          overlay.skin, tool, overlay.bounds, overlay.config.perspectiveCamera, overlay.listener);
      // The presenter and the toolbar reference each other: the toolbar receives the tool in its
      // constructor, and the tool receives the toolbar here.
      tool.view = overlay.precisePanel;
      overlay.precisePanel.setTransform(true);
      overlay.stage.addActor(overlay.precisePanel);
    }
  }

  @Override
  protected final void undo() {

  }
}
