/*
 * Command that moves the render mode manager to a new mode in three passes over its listeners:
 * each is reset, then each gets the old and new mode plus the callback, then each gets the old and
 * new mode alone. The manager's mode is replaced only after all passes, so every listener sees the
 * previous mode as its first argument.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.ModeListener;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Switch the current rendering mode, notifying all mode listeners.
 */
public final class SwitchModeCommand extends Command {
  public RenderMode mode;
  public Callback trackingMode;

  /**
   * Default constructor.
   */
  public SwitchModeCommand(final VisualizationEngine engine) {
    super(engine);
    name = "CmdSwitchMode";
    cancelOnError = false;
  }

  @Override
  protected final void perform() {
    RenderModeManager modeManager = context.modeState;
    RenderMode newMode = mode;
    Callback callback = trackingMode;

    for (ModeListener listener : modeManager.listeners) {
      listener.onReset();
    }
    for (ModeListener listener : modeManager.listeners) {
      listener.onModeChangedWithOptions(modeManager.mode, newMode, callback);
    }
    for (ModeListener listener : modeManager.listeners) {
      listener.onModeChanged(modeManager.mode, newMode);
    }
    // If a listener throws, the mode keeps its old value, because this assignment comes last.
    modeManager.mode = newMode;
  }

  @Override
  protected final void undo() {
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(100);
    // mode must be set here. For example, the output is the base string followed by " [VIEWER
    // ]"-style text holding the mode name.
    sb.append(super.toString()).append(" [").append(mode.name()).append(" ]");
    return sb.toString();
  }
}
