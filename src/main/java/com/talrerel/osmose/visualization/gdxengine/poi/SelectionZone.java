/*
 * A NodeGroup over an array of FurnitureNodes, with an optional map of LineBox entries per node.
 * remove destroys a node's entry only when flag bit 0x10 is set. Deactivating the zone also
 * restores the state of every POI held by the attached PoiController.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;

import java.util.Map;

public final class SelectionZone extends NodeGroup {

  /**
   * All three colours use an alpha of 0.8.
   */
  public static final Color TEAL =
      new Color(0.094f, 0.925f, 0.847f, 0.8f);
  private static final Color RED =
      new Color(0.945f, 0.211f, 0.196f, 0.8f);
  private static final Color GREEN =
      new Color(0.313f, 0.807f, 0.109f, 0.8f);

  public Map<FurnitureNode, LineBox> entries;
  public Rectangle minBounds;
  public Rectangle clipBounds;

  public PoiController selection;
  private final Array<FurnitureNode> points;

  public int flags;
  public Rectangle bounds2;

  public SelectionZone(final Array<FurnitureNode> bases) {
    this.points = bases;
    // Runs before any controller is set, so only the group's own deactivate applies here.
    this.deactivate();
  }

  public final void remove(final FurnitureNode furnitureNode) {
    // Bit 0x10 of flags must be set and the map must exist. The node is then looked up and its
    // LineBox destroyed before the entry is dropped.
    if ((this.flags & 0x10) == 16 && this.entries != null) {
      this.entries.get(furnitureNode).destroy();
      this.entries.remove(furnitureNode);
    }
  }

  @Override
  public final void deactivate() {
    super.deactivate();
    if (this.selection != null) {
      // clean up the representations
      final PoiController representations = this.selection;
      // Each POI hides its debug arrow, becomes inactive and returns to its previous mode.
      for (int i = 0; i < representations.pois.size; i++) {
        representations.pois.get(i).restoreState();
      }
    }
  }
}
