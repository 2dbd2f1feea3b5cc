package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.SelectionListener;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;

import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.UnreferencedObjectException;


/** Remove one AR model from main renderer. */
public final class UnloadCommand extends Command {

  /** Unique identifier for this item. */
  public long furnitureId;

  /** Internal accessory name. */
  public String accessoryName;

  /** Internal accessory index into anchor. */
  public long accessoryIndex;

  /** Whether the placer selection is reset to this item before removal. */
  public boolean resetSelection;

  /** Default constructor. */
  public UnloadCommand(final VisualizationEngine argContext) {
    super(argContext);
    name = "CmdUnload";
    // An unknown id or a missing accessory should not cancel the command sequence.
    cancelOnError = false;
  }

  @Override
  protected final void perform() throws UnreferencedObjectException, AccessoryException {
    FurnitureNode furniture = context.scene.findItem(furnitureId);
    if (furniture == null) {
      // An unknown furniture id fails before any state is touched.
      throw new UnreferencedObjectException(
          "Furniture ID " + String.valueOf(furnitureId) + " does not exist");
    } else if (accessoryName == null || accessoryName.isEmpty()) {
      if (resetSelection) {
        // The selection is cleared before the item goes.
        context.scene.stackManager.clearAll();
      }

      // Remove object from engine
      for (SelectionListener listener : context.unusedListeners) {
        // Removal from the scene is delegated to the item listeners.
        listener.onItemRemoved(furniture);
      }

      // This check assumes the listeners have already removed the item from scene.items.
      if (context.scene.items.size == 0) {
        // With no item left the next load offers anchor placement again.
        context.hasAnchor = false;
      }
      return;
    }

    // Remove only accessory
    SceneNode accessory = furniture.removeAccessoryByName(accessoryName, accessoryIndex);
    if (accessory == null) {
      Gdx.app.error("Accessory unload error", "No accessory available to be removed from this anchor");
      throw new AccessoryException(null, furniture, "No accessory to remove from this anchor");
    }
    // The furniture is notified before the accessory is disposed, so the removed node is still
    // valid during the event.
    context.onItemEvent(furniture, accessoryName, accessoryIndex);

    // The removed accessory is owned here and gets disposed after removal.
    accessory.destroy();
  }

  @Override
  protected final void undo() {
  }
}
