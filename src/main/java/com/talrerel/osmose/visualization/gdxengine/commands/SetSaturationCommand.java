/*
 * Command that stores a saturation value on the SceneRenderer singleton and copies it into each
 * ShaderSettings entry in the renderer's effects. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderSettings;

/**
 * Change rendering saturation.
 */
public final class SetSaturationCommand extends Command {
  public float saturation;

  /**
   * Default constructor.
   */
  public SetSaturationCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdSetSaturation";
  }

  @Override
  protected final void perform() {
    float value = saturation;
    SceneRenderer renderer = SceneRenderer.getInstance();
    renderer.saturation = value;
    // A null or empty effects list skips the loop, so only renderer.saturation changes. The value
    // is passed through unchanged, with no clamping.
    if (renderer.effects != null && renderer.effects.size > 0) {
      for (ShaderSettings shader : renderer.effects) {
        shader.setSaturation(value);
      }
    }
  }

  @Override
  protected final void undo() {

  }
}
