/*
 * Command that records an int quality as the SceneRenderer singleton's shaderMode. It then walks
 * each renderable and maps that mode to a Resolution on the RenderSettings held as the model
 * instance's user data. Only renderables whose model instance exists and whose render pass is
 * SHADER_SCENE are changed. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer.ShaderType;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProvider.Resolution;

/**
 * Change the shader quality of scene renderables.
 */
public final class SetShaderQualityCommand extends Command {
  public int quality;

  /**
   * Default constructor.
   */
  public SetShaderQualityCommand(final VisualizationEngine engine) {
    super(engine);
  }

  @Override
  protected final void perform() {
    SceneRenderer renderer = SceneRenderer.getInstance();
    renderer.shaderMode = quality;

    for (SceneRenderable renderable : renderer.renderables) {
      // userData is cast to RenderSettings without a type check, so each renderable with a model
      // instance must carry RenderSettings there.
      if (renderable.getModelInstance() != null
          && ((RenderSettings)renderable.getModelInstance().userData).renderPass
              == ShaderType.SHADER_SCENE) {
        // 1 gives LOW, 2 gives MEDIUM and 3 gives HIGH. Any other value, such as 0 or 4, still
        // sets shaderMode but leaves every renderable's quality as it was.
        switch (renderer.shaderMode) {
          case 1:
            ((RenderSettings)renderable.getModelInstance().userData).shaderQuality = Resolution.LOW;
            break;
          case 2:
            ((RenderSettings)renderable.getModelInstance().userData).shaderQuality = Resolution.MEDIUM;
            break;
          case 3:
            ((RenderSettings)renderable.getModelInstance().userData).shaderQuality = Resolution.HIGH;
            break;
        }
      }
    }
  }

  @Override
  protected final void undo() {
  }
}
