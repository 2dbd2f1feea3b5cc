/*
 * Command that pushes a point color and a point size into PointMeshRenderer through static
 * setters, color first and then size. It keeps no previous values, so undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.geometry.PointMeshRenderer;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Configure point cloud rendering.
 */
public final class ConfigurePointCloudCommand extends Command {
  public Color pointCloudColor;
  public int pointCloudSize;

  /**
   * Default constructor.
   */
  public ConfigurePointCloudCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdConfigurePointCloud";
    cancelOnError = false;
  }

  @Override
  protected final void perform() {
    // Transmit desired settings to points
    PointMeshRenderer.setColor(pointCloudColor);
    // The int size is passed unchanged, and an unset field passes 0.
    PointMeshRenderer.setPointSize(pointCloudSize);
  }

  @Override
  protected final void undo() {

  }
}
