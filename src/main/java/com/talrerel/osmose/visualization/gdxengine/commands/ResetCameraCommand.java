/*
 * Command that resets the active camera, and first recenters the scene when it holds exactly one
 * item.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class ResetCameraCommand extends Command {
  /** Flag passed to the camera reset. */
  public boolean immediate;

  public ResetCameraCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdResetCamera";
    cancelOnError = false;
  }

  @Override
  public void perform() {
    // With zero or several items the scene is left as is; with one, it is recentered, the mode is
    // updated, and tracking is refreshed unless a POI is focused or expanded.
    if (context.scene.items.size == 1) {

      context.scene.recenter();
      context.onModeUpdate();
      if (!context.interactionState.isPoiFocused() && !context.interactionState.isPoiExpanded()) {
        context.trackingEngine.refresh();
      }
    }

    if (context.camera != null) {
      context.camera.resetActiveCamera(immediate);
    } else {
      // A missing camera is logged rather than thrown, so the command still completes.
      Gdx.app.error("CmdResetCamera Error", "no camera manipulator");
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(50);
    sb.append(super.toString()).append(" []");
    return sb.toString();
  }

  @Override
  public void undo() {
  }
}
