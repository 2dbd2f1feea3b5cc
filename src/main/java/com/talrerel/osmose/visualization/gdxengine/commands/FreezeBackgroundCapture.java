/*
 * Command that, when the current mode has a background capture, passes backgroundTarget to
 * onDetach of every plugin listener in the context, and otherwise throws a RuntimeException.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.geometry.ModelListener;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;

public final class FreezeBackgroundCapture extends Command {
  public ModelSnapshot backgroundTarget;

  /**
   * Command to freeze the background capture.
   */
  public FreezeBackgroundCapture(final VisualizationEngine application) {
    super(application);
  }

  @Override
  protected void perform() {
    boolean result = context.modeState.mode.hasBackgroundCapture();
    if (result) {
      for (final ModelListener listener : context.plugins) {
        listener.onDetach(backgroundTarget);
      }
    }
    // This check comes after the loop, so listeners are notified only when a capture exists;
    // without one nothing is detached before the exception.
    if (!result) {
      throw new RuntimeException("Not in Freeze mode");
    }
  }

  @Override
  protected void undo() {
  }
}
