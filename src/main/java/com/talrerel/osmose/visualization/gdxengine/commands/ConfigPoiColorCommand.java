/*
 * Command that copies its two colors into static PoiMarker fields, so the change is held in shared
 * static state rather than per instance. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.poi.PoiMarker;

/**
 * Update POI colors.
 */
public final class ConfigPoiColorCommand extends Command {
  public Color poiColor;
  public Color accessoryColor;

  /**
   * Default constructor.
   */
  public ConfigPoiColorCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdConfigPOIColor";
  }

  @Override
  protected final void perform() {
    // The Color references are stored as given, and a null field is written as null.
    PoiMarker.lightColor = poiColor;
    PoiMarker.darkColor = accessoryColor;
  }

  @Override
  protected final void undo() {
  }
}
