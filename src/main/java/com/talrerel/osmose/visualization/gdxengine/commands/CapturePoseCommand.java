/*
 * Command that, only while the tracking state is TRACKING, builds one fresh ModelSnapshot and
 * hands that same instance to each plugin's onAttach, in list order. Any other state ends in a
 * RuntimeException. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.tracking.Tracker.SearchState;
import com.talrerel.osmose.visualization.gdxengine.geometry.ModelListener;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;

/**
 * Capture the current pose and notify the listeners; only allowed while tracking.
 */
public final class CapturePoseCommand extends Command {

  /**
   * Default constructor.
   */
  public CapturePoseCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdCapturePose";
    cancelOnError = false;
  }

  @Override
  protected final void perform() {
    boolean updated = false;
    if (context.trackingState == SearchState.TRACKING) {
      ModelSnapshot snapshot = new ModelSnapshot();
      // Notify listeners
      for (ModelListener plugin : context.plugins) {
        plugin.onAttach(snapshot);
      }
      updated = true;
    }
    // The updated flag is set in TRACKING even when no plugin is registered, so only the tracking
    // state decides whether this throws.
    if (!updated) {
      throw new RuntimeException("Not in AR Following mode");
    }
  }

  @Override
  protected final void undo() {
  }
}
