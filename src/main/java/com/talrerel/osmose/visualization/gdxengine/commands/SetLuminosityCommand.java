/*
 * Command that writes luminosity onto the shared SceneRenderer and then calls applyScale on it.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

public final class SetLuminosityCommand extends Command {
  public float luminosity;

  public SetLuminosityCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdSetLuminosity";
  }

  @Override
  protected void perform() {
    SceneRenderer.getInstance().luminosity = luminosity;
    SceneRenderer.getInstance().applyScale();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(50);
    // For luminosity 0.8 the text ends with " [0.8 ]".
    sb.append(super.toString()).append(" [").append(luminosity).append(" ]");
    return sb.toString();
  }

  /**
   * Empty, so the renderer keeps the new luminosity after an undo.
   */
  @Override
  protected void undo() {
  }
}
