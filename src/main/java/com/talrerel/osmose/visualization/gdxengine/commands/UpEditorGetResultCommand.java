/*
 * Command that takes the camera snapshot held by the pointer source's camera controller, wraps it
 * in a new ModelSnapshot and publishes it to that controller's listeners. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.osmose.visualization.gdxengine.camera2.CameraTouchController;

/**
 * Send the current editor result to the registered listener.
 */
public final class UpEditorGetResultCommand extends Command {
  /**
   * Default constructor.
   */
  public UpEditorGetResultCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdUpEditorGetResult";
  }

  @Override
  protected final void perform() {
    CameraTouchController controller = context.pointerSource.cameraController;
    // With no listeners or no snapshot yet, nothing is published and no error is raised.
    if (controller.listeners != null && controller.cameraSnapshot != null) {
      ModelSnapshot snapshot = new ModelSnapshot(controller.cameraSnapshot);
      controller.listeners.publish(snapshot);
    }
  }

  @Override
  protected final void undo() {

  }
}
