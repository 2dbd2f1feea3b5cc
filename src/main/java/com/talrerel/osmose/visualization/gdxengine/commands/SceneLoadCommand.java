/*
 * Command that passes its three fields unchanged to the view manager's setState, in the order
 * target, source, stage. It keeps no state, and undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator.CameraLimits;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer.ScreenshotState;
import com.talrerel.osmose.visualization.gdxengine.helpers.LabelContent;

/**
 * Hands the given content to the scene loader.
 */
public class SceneLoadCommand extends Command {
  public ScreenshotState target;
  public LabelContent source;
  public CameraLimits stage;

  /**
   * Default constructor.
   */
  public SceneLoadCommand(final VisualizationEngine engine) {
    super(engine);
    // The command name is the fully qualified class name, unlike the short literal names most
    // commands use.
    name = SceneLoadCommand.class.getName();
  }

  @Override
  protected final void perform() {
    context.viewManager.setState(target, source, stage);
  }

  @Override
  protected final void undo() {
  }
}
