/*
 * Builds a top-centred row of five icon buttons that act on the global CommandFactory: undo, redo,
 * explode, a button that calls createSync, and a test button that calls createRange. Undo and redo
 * move commands between the queue's history and redoStack, running cancel or execute on the way,
 * and only log while keepHistory is off. The table starts shifted right by a full screen width
 * until ToolbarSlideMenu tweens its x back to 0.
 */
package com.talrerel.osmose.visualization.gdxengine.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.GdxRuntimeException;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.commands.CmdExplode;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.loader.error.FurnitureNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.body.UnreferencedObjectException;

import java.io.FileNotFoundException;

public class UndoRedoToolbar
  extends Table
{
  private AssetManager assets = null;
  private Skin skin = null;
  private boolean pendingRefresh = false;
  private boolean busy = false;
  private boolean visible = false;
  private Button undoButton = null;
  private Button redoButton = null;
  private Button resetButton = null;
  /**
   * Passed to createRange on each test click and then flipped, so successive clicks pass true,
   * false, true.
   */
  boolean testMode = true;
  
  public UndoRedoToolbar(AssetManager assetManager, Skin skin)
  {
    this.assets = assetManager;
    this.skin = skin;
    // Button cells are square and a tenth of the screen height, the same size ToolbarSlideMenu
    // uses.
    int i = Gdx.graphics.getHeight() / 10;
    setFillParent(true);
    center().top();
    float f = i;
    row().pad(2.0F, 0.0F, 2.0F, 0.0F).space(5.0F).height(f).width(f);
    Object localObject = new Image(new TextureRegion((Texture)assetManager.get("3d/icons/undo.png")));
    // The variable is reused: each icon Image becomes the content of a Button with the skin's
    // toolbar style before it is added to the row.
    localObject = new Button((Actor)localObject, skin.get("toolbar", Button.ButtonStyle.class));
    ((Button)localObject).addListener(new ClickListener()
    {
      @Override
      public final void clicked(InputEvent event, float x, float y)
      {
        CommandQueue queue = CommandFactory.instance.queue;
        // Undo needs history to be kept and a non-empty history stack; otherwise it only logs
        // "empty" when verbose.
        if ((queue.keepHistory) && (!queue.history.isEmpty()))
        {
          // The command is popped before cancel runs, so a command whose cancel throws is logged
          // and reported but ends up on neither stack.
          Command command = queue.history.pop();
          try
          {
            command.cancel(queue.verbose);
            if (queue.verbose) {
              Gdx.app.debug("UNDO:", command.toString());
            }
            // Only a successful cancel makes the command available to redo.
            queue.redoStack.add(command);
            return;
          }
          catch (RuntimeException exception)
          {
            Gdx.app.error("[UNDO] Flush error : ", exception.getMessage());
            Gdx.app.error("[UDNO] Failed to execute command : ", command.toString());
            ExceptionBus.report(exception);
            return;
          }
        }
        if (queue.verbose) {
          Gdx.app.debug("UNDO:", "empty");
        }
      }
    });
    add((Actor)localObject);
    localObject = new Image(new TextureRegion((Texture)assetManager.get("3d/icons/redo.png")));
    localObject = new Button((Actor)localObject, skin.get("toolbar", Button.ButtonStyle.class));
    ((Button)localObject).addListener(new ClickListener()
    {
      @Override
      public final void clicked(InputEvent event, float x, float y)
      {
        CommandQueue queue = CommandFactory.instance.queue;
        // Mirrors undo: the command comes off redoStack, is executed again, and goes back onto
        // history on success.
        if ((queue.keepHistory) && (!queue.redoStack.isEmpty()))
        {
          Command command = queue.redoStack.pop();
          try
          {
            // Any exception outside the catch list below propagates out of the click handler.
            command.execute(queue.verbose);
            if (queue.verbose) {
              Gdx.app.debug("REDO:", command.toString());
            }
            queue.history.add(command);
            return;
          }
          catch (GdxRuntimeException | UnreferencedObjectException | FileNotFoundException | AccessoryException | AccessoryNoRoomException | FurnitureNoRoomException exception)
          {
            // A failed redo drops the command from both stacks; unlike undo, it also prints the
            // stack trace before reporting to ExceptionBus.
            Gdx.app.error("[REDO] Flush error : ", exception.getMessage());
            Gdx.app.error("[REDO] Failed to execute command : ", command.toString());
            exception.printStackTrace();
            ExceptionBus.report(exception);
            return;
          }
        }
        if (queue.verbose) {
          Gdx.app.debug("REDO:", "empty");
        }
      }
    });
    add((Actor)localObject);
    localObject = new Image(new TextureRegion((Texture)assetManager.get("3d/icons/eclatement.png")));
    localObject = new Button((Actor)localObject, skin.get("toolbar", Button.ButtonStyle.class));
    ((Button)localObject).addListener(new ClickListener()
    {
      @Override
      public final void clicked(InputEvent event, float x, float y)
      {
        CommandFactory factory = CommandFactory.instance;
        // Explode is enqueued with the factory's context rather than run here, unlike undo and
        // redo, which call the command directly.
        factory.enqueue(new CmdExplode(factory.context));
      }
    });
    add((Actor)localObject);
    localObject = new Image(new TextureRegion((Texture)assetManager.get("3d/icons/resetcamera.png")));
    localObject = new Button((Actor)localObject, skin.get("toolbar", Button.ButtonStyle.class));
    ((Button)localObject).addListener(new ClickListener()
    {
      @Override
      public final void clicked(InputEvent event, float x, float y)
      {
        // Calls createSync at once on click, with no history handling in this class.
        CommandFactory.instance.createSync();
      }
    });
    add((Actor)localObject);
    localObject = new Image(new TextureRegion((Texture)assetManager.get("3d/icons/test.png")));
    localObject = new Button((Actor)localObject, skin.get("toolbar", Button.ButtonStyle.class));
    ((Button)localObject).addListener(new ClickListener()
    {
      @Override
      public final void clicked(InputEvent event, float x, float y)
      {
        // Called with a null first argument and -1 for both long arguments; only the boolean
        // changes between clicks.
        CommandFactory.instance.createRange(null, -1L, -1L, UndoRedoToolbar.this.testMode);
        UndoRedoToolbar.this.testMode = (!UndoRedoToolbar.this.testMode);
      }
    });
    add((Actor)localObject);
    // Adds the screen width to x, so 0 becomes 1920 on a 1920-pixel-wide screen;
    // ToolbarSlideMenu's first slide tweens it back to 0.
    setX(getX() + Gdx.graphics.getWidth());
  }
}
