package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.body.UnreferencedObjectException;
import com.talrerel.osmose.visualization.gdxengine.command.Commands.ErrorCallback;
import com.talrerel.osmose.visualization.gdxengine.command.Commands.SuccessCallback;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.FurnitureNoRoomException;

import java.io.FileNotFoundException;

/**
 * Abstract command. Creates a single command node.
 */
public abstract class Command
{
  protected final VisualizationEngine context;
  public final Array<Command> children = new Array<Command>();
  public int delay;
  /**
   * Package visible so the queue and parent commands can check it; children already done are
   * skipped by their parent.
   */
  boolean done;
  private SuccessCallback successCallback;
  private ErrorCallback errorHandler;
  protected String name = "";
  protected boolean cancelOnError = true;

  /**
   * Default constructor.
   *
   * @param context engine context
   */
  public Command (final VisualizationEngine context) {
    this.context = context;
    name = "abstract";
  }

  /**
   * Perform the command. Exceptions will be handled by callback if it exists
   *
   * @param verbose log status
   * @throws UnreferencedObjectException object is not in graph
   * @throws FileNotFoundException      missing vital file
   * @throws AccessoryException         tried to access non-existent accessory
   * @throws FurnitureNoRoomException   no room to place furniture
   */
  public final void execute (final boolean verbose)
    throws UnreferencedObjectException,
    AccessoryException,
    AccessoryNoRoomException,
    FurnitureNoRoomException,
    FileNotFoundException
  {
    // Children run after the parent's own perform, in list order; if one throws, the rest do not
    // run.
    try {
      perform();
      for (final Command c : children) {
        if (!c.done) {
          c.perform();
          if (verbose) {
            c.logExecution();
          }
        }
      }
      if (successCallback != null) {
        successCallback.onSuccess();
        // Callbacks are cleared after their first use, so a command executed again reports to
        // neither callback.
        successCallback = null;
      }
    } catch (final Exception e) {
      if (errorHandler == null) {
        // Rethrown only when no error handler is set; with a handler the exception is swallowed
        // here and never reaches the queue.
        throw e;
      } else {
        errorHandler.onError(e);
        errorHandler = null;
        // Cancelling undoes the parent and every child, including children that never ran, so undo
        // must tolerate steps that did not happen.
        if (cancelOnError) {
          cancel(true);
        }
      }
    }
  }

  /**
   * Cancel command from queue. Should undo the command steps or do nothing.
   *
   * @param verbose log status
   */
  public final void cancel (final boolean verbose)
  {
    // Each undo is guarded on its own so one failing step does not stop the others; failures are
    // only logged.
    try {
      undo();
    } catch (final Exception e) {
      Gdx.app.error("Cancel", e.getMessage());
    }
    for (final Command c : children) {
      try {
        c.undo();
      } catch (final Exception e) {
        Gdx.app.error("Cancel", e.getMessage());
      }
      if (verbose) {
        c.logExecution();
      }
    }
  }

  /**
   * Command specific operations happen here.
   *
   * @throws UnreferencedObjectException object is not in graph
   * @throws FileNotFoundException      missing vital file
   * @throws AccessoryException         tried to access non-existent accessory
   * @throws FurnitureNoRoomException   no room to place furniture
   */
  protected abstract void perform()
    throws UnreferencedObjectException,
    AccessoryException,
    AccessoryNoRoomException,
    FurnitureNoRoomException,
    FileNotFoundException;

  /**
   * Describes the command by its name.
   */
  @Override
  public String toString ()
  {
    return "Command : " + name;
  }

  /**
   * Log the command, marked when done.
   */
  private void logExecution ()
  {
    Gdx.app
      .log("INFO", toString() + (done ? "[D]" : ""));
  }

  /**
   * Revert update if something failed.
   */
  protected abstract void undo ();

  /**
   * Set callbacks for error and success cases. If error is possible and callback is null,
   * exception will be rethrown.
   *
   * @param onSuccess if command was pulled and executed successfully
   * @param onError   if an error occurred during command execution
   */
  public final void setCallbacks (final SuccessCallback onSuccess,
                                  final ErrorCallback onError)
  {
    // Passing null for onError makes execute rethrow to the caller, which for queued commands is
    // the queue's error reporting.
    this.successCallback = onSuccess;
    this.errorHandler = onError;
  }
}
