package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command.Commands.ErrorCallback;
import com.talrerel.osmose.visualization.gdxengine.commands.AnimateLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.ConfigPoiCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.ResetCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.WhitePageLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

/**
 * Wrapper for easy command creation.
 */
public final class CommandFactory
{
  /**
   * Set from outside; every static entry point in Commands reads it, so it must be assigned before
   * use.
   */
  public static CommandFactory instance;
  public final CommandQueue queue;
  public VisualizationEngine context;

  /**
   * This class queues commands for later execution.
   *
   * @param queue command recipient class
   */
  public CommandFactory (final CommandQueue queue) {
    this.queue = queue;
  }

  /**
   * Add command to execution queue and clear redo stack.
   *
   * @param command command to enqueue
   */
  public final void enqueue (final Command command)
  {
    // Any new command invalidates redo, as in a usual undo model.
    queue.pending.add(command);
    queue.redoStack.clear();
  }

  /**
   * Queue an animated load command, run next cycle when animated, else 10 cycles later.
   *
   * @param sync  animated flag, run without delay
   * @return command for setting chaining callbacks
   */
  public final Command createDelayed (final boolean sync)
  {
    final AnimateLoadCommand command = new AnimateLoadCommand(context);
    command.animated = sync;
    // The delay counts queue update cycles: 0 runs on the next update, 10 waits ten updates first.
    if (sync) {
      command.delay = 0;
    } else {
      command.delay = 10;
    }
    enqueue(command);
    // prepareFlush is called only when a camera exists, so no flush is prepared before the view is
    // set up.
    if (context.camera != null) {
      context.scene.pauseEntities();
    }
    return command;
  }

  /**
   * Queue an immediate camera reset command.
   *
   * @return command for setting chaining callbacks
   */
  public final Command createSync ()
  {
    final ResetCameraCommand command = new ResetCameraCommand(context);
    command.immediate = true;
    // No callbacks, so any failure is rethrown to the queue and reported there.
    command.setCallbacks(null, null);
    enqueue(command);
    return command;
  }

  /**
   * Queue a point of interest configuration command.
   *
   * @param onError      callback for errors
   * @param poiId        item id.
   * @param accessoryId  accessory id
   * @param enabled      visual state for point
   * @return command for setting chaining callbacks
   */
  public final Command createRange (final ErrorCallback onError,
                                    final long poiId,
                                    final long accessoryId,
                                    final boolean enabled)
  {
    final ConfigPoiCommand command = new ConfigPoiCommand(context);
    command.poiId = poiId;
    command.accessoryId = accessoryId;
    command.enabled = enabled;
    command.setCallbacks(null, onError);
    enqueue(command);
    return command;
  }

  /**
   * Queue a page command holding a Pixmap and a page name.
   *
   * @see Pixmap
   *
   * @param pixmap image given to the command
   * @param pageName name of the page
   * @return command for setting chaining callbacks
   */
  public final Command createSaveImage (final Pixmap pixmap, final String pageName)
  {
    final WhitePageLoadCommand command = new WhitePageLoadCommand(context);
    command.pixmap = pixmap;
    command.pageName = pageName;
    command.setCallbacks(null, null);
    enqueue(command);
    return command;
  }
}
