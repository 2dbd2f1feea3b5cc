/*
 * Drains the pending deque once per update. Commands whose delay has reached zero are executed
 * unless already done, and the rest have their delay lowered by one and wait for a later update.
 * With keepHistory set, executed commands that cancel on error are kept in history, capped at 20.
 * The listed checked exceptions are logged and forwarded to ExceptionBus, and the other screen
 * callbacks do nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.body.UnreferencedObjectException;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.loader.error.FurnitureNoRoomException;

import java.io.FileNotFoundException;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Stores commands in a queue and runs them on update once their delay has run out.
 * It also handles exceptions.
 *
 * @see Command
 */
public final class CommandQueue implements OverlayScreen
{
  public final LinkedBlockingDeque<Command> pending = new LinkedBlockingDeque<Command>();
  public final Stack<Command> history = new Stack<Command>();
  /**
   * Cleared by CommandFactory.enqueue whenever a new command is queued.
   */
  public final Stack<Command> redoStack = new Stack<Command>();

  public boolean keepHistory;
  public boolean verbose;

  /**
   * Run the due commands; delayed ones are counted down and queued again.
   */
  @Override
  public final void update ()
  {
    // Delayed commands are parked here instead of back in pending; otherwise the loop would never
    // empty pending.
    final LinkedBlockingDeque<Command> temp = new LinkedBlockingDeque<Command>();
    Command command;
    try {
    while (!pending.isEmpty()) {
      command = pending.removeFirst();
      // A delay of 10 is counted down over ten updates, and the command runs on the eleventh.
      if (command.delay == 0) {
        if (!command.done) {
          try {
            command.execute(verbose);
            // Commands with cancelOnError off are executed but never recorded.
            if (keepHistory && command.cancelOnError) {
              history.add(command);
              history.trimToSize();
              while (history.size() > 20) {
                // Index 0 holds the oldest entry, so past 20 the earliest commands are the
                // ones dropped.
                history.remove(0);
                history.trimToSize();
              }
            }
            if (verbose) {
              Gdx.app.debug("DO:", command.toString());
            }
          } catch (final GdxRuntimeException | UnreferencedObjectException | FileNotFoundException | AccessoryException | AccessoryNoRoomException | FurnitureNoRoomException e) {
            // Other runtime exceptions are not caught here and leave update after the finally
            // block.
            Gdx.app.error("Command Flush", "[DO] error : " + e.getMessage() + " on command : " + command.toString());
            e.printStackTrace();
            ExceptionBus.report(e);
          }
        }
      } else {
        command.delay--;
        temp.add(command);
      }
    }
    } finally {
    // Runs even when an exception escapes, so delayed commands are never lost; they rejoin pending
    // at its tail.
    while (!temp.isEmpty()) {
      pending.add(temp.removeFirst());
    }
    }
  }

  @Override
  public final void resize (final int width, final int height)
  {

  }

  @Override
  public final void create ()
  {

  }

  @Override
  public final void pause ()
  {

  }

  @Override
  public final void resume ()
  {

  }

  @Override
  public final void hide ()
  {

  }

  @Override
  public final void render ()
  {

  }
}
