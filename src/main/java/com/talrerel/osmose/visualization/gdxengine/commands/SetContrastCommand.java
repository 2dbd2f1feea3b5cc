package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.SceneShader;

public final class SetContrastCommand extends Command {
  public float contrast;

  public SetContrastCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdSetContrast";
  }

  @Override
  protected void perform() {
    final SceneRenderer renderer = SceneRenderer.getInstance();
    // The value is stored on the renderer even when no shaders exist yet.
    renderer.contrast = contrast;
    // Shaders that already exist are updated at once.
    if (renderer.shaders != null && renderer.shaders.size > 0) {
      for (final SceneShader shader : renderer.shaders) {
        shader.setContrast(contrast);
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(50);
    sb.append(super.toString()).append(" [").append(contrast).append(" ]");
    return sb.toString();
  }

  @Override
  protected void undo() {

  }
}
