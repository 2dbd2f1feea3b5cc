/*
 * Command that forwards its POI id, accessory id and enabled flag to the engine's selection change
 * handler. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Configure a POI/accessory.
 */
public final class ConfigPoiCommand extends Command {
  public boolean enabled;
  public long poiId;
  public long accessoryId;

  /**
   * Default constructor.
   */
  public ConfigPoiCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdConfigPOI";
  }

  @Override
  protected final void perform() {
    // This command always passes true as the last argument.
    context.handleSelectionChange(poiId, accessoryId, enabled, true);
  }

  @Override
  protected final void undo() {
  }
}
