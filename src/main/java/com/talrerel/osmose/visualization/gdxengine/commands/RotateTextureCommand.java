/*
 * Command that looks up furniture by furnitureId and calls its setLabelsVisible with enabled,
 * textureId and reverse.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.UnreferencedObjectException;

public final class RotateTextureCommand extends Command {
  public boolean enabled;
  /**
   * Passed as the second argument to setLabelsVisible.
   */
  public long textureId;
  public long furnitureId;
  public boolean reverse;

  public RotateTextureCommand(final VisualizationEngine application) {
    super(application);
    name = "CmdRotateTexture";
  }

  @Override
  protected void perform() throws UnreferencedObjectException {

    final FurnitureNode furniture = context.scene.findItem(furnitureId);
    // An unknown id raises UnreferencedObjectException carrying that id, and nothing is changed.
    if (furniture == null) {
      throw new UnreferencedObjectException("Furniture ID " + furnitureId + " does not exist");

    }
    furniture.setLabelsVisible(enabled, textureId, reverse);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(50);
    // Fields print in a different order than they are passed: enabled true, furnitureId 12,
    // textureId 3, reverse false gives "... [true|12|3|false ]".
    sb
        .append(super.toString())
        .append(" [")
        .append(enabled ? "true" : "false")
        .append("|")
        .append(furnitureId)
        .append("|")
        .append(textureId)
        .append("|")
        .append(reverse ? "true" : "false")
        .append(" ]");
    return sb.toString();
  }

  @Override
  protected void undo() {

  }
}
