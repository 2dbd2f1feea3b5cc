/*
 * Command that passes direction to setLightDirection on each effect shader of the shared
 * SceneRenderer; nothing is stored on the renderer itself.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderSettings;

public final class SetLightDirectionCommand extends Command {
  /**
   * The same Vector3 object is handed to every shader; toString calls direction.toString(), so it
   * needs a non-null direction.
   */
  public Vector3 direction;

  public SetLightDirectionCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdSetLightDirection";
  }

  @Override
  protected void perform() {
    final SceneRenderer renderer = SceneRenderer.getInstance();
    // With no effects the direction is not recorded anywhere.
    if (renderer.effects != null && renderer.effects.size > 0) {
      for (final ShaderSettings shader : renderer.effects) {
        shader.setLightDirection(direction);
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(50);
    sb.append(super.toString()).append(" [").append(direction.toString()).append(" ]");
    return sb.toString();
  }

  @Override
  protected void undo() {
  }
}
