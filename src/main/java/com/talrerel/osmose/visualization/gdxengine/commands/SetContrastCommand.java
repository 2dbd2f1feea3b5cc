/*
 * Command that stores contrast as the shared SceneRenderer's gamma and pushes the same value to
 * every effect shader through setGamma.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderSettings;

public final class SetContrastCommand extends Command {
  public float contrast;

  public SetContrastCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdSetContrast";
  }

  @Override
  protected void perform() {
    final SceneRenderer renderer = SceneRenderer.getInstance();
    renderer.gamma = contrast;
    // A null or empty effects list is skipped; the renderer's own gamma is updated either way.
    if (renderer.effects != null && renderer.effects.size > 0) {
      for (final ShaderSettings shader : renderer.effects) {
        shader.setGamma(contrast);
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(50);
    // For contrast 1.5 the text ends with " [1.5 ]".
    sb.append(super.toString()).append(" [").append(contrast).append(" ]");
    return sb.toString();
  }

  @Override
  protected void undo() {

  }
}
