/*
 * Command that writes its flag into the interaction state's forceDisplay field. Undo writes the
 * opposite value.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Disable POI mobility.
 */
public final class DisablePoiMobilityCommand extends Command {
  public boolean mobilityDisabled;

  /**
   * Default constructor.
   */
  public DisablePoiMobilityCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdDisablePOIMobility";
  }

  @Override
  protected final void perform() {
    context.interactionState.forceDisplay = mobilityDisabled;
  }

  @Override
  protected final void undo() {
    // Undo writes the negation rather than a saved value. With mobilityDisabled true, undo sets
    // forceDisplay to false whatever it held before perform.
    context.interactionState.forceDisplay = !mobilityDisabled;
  }
}
