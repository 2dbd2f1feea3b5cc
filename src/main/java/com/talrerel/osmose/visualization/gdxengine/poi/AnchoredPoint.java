/*
 * A FurnitureNode that is always pickable and adds a depth in the POI hierarchy, a timestamp, a
 * label, and a set of toolbar button visibility flags. The select, deselect, highlight,
 * unhighlight and enableDelete methods only flip those flags in state. setBodyMode pushes a mode
 * down through every child.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;

public class AnchoredPoint extends FurnitureNode {

  /**
   * Hierarchy level set by updateLevel: 0 for a root, otherwise one more than a pickable parent.
   */
  public int depth;
  public long timestamp;

  public String label;
  public boolean selected2;

  protected boolean fixed2;

  /**
   * Flags read by the action toolbar; the selection and highlight methods below only set or clear
   * them.
   */
  public final ActionToolbar.ButtonVisibility state = new ActionToolbar.ButtonVisibility();

  /**
   * Creates a POI using an existing mesh.
   */
  public AnchoredPoint(
      final GdxBuiltModel model,
      final long id,
      final String picturePath,
      final long timestamp,
      final String name,
      final String label) {
    super(model, id, name, label);
    this.timestamp = timestamp;
    this.label = picturePath;
  }

  @Override
  public final Vector3 register() {
    // Returns the inherited offset2 vector itself, not a copy.
    return this.offset2;
  }

  public AnchoredPoint(
      final SceneGroup group,
      final long id, final String label,
      final long timestamp,
      final String name) {
    super(group, id, name);
    this.timestamp = timestamp;
    this.label = label;
  }

  @Override
  public final void destroy() {
    super.destroy();
  }

  @Override
  public final Vector3 getOrientedOffset(final Model3D.Orientation side) {
    // Moves this node by the negation of the offset from super and then returns that offset; for
    // example, an offset of (0,5,0) moves the node by (0,-5,0).
    final Vector3 offset = super.getOrientedOffset(side);
    final Vector3 delta = offset.cpy().scl(-1);
    this.translate(delta, true);
    return offset;
  }

  /**
   * Set the POI level according to its parent, 0 meaning this is a root POI.
   */
  public final void updateLevel() {
    // A pickable parent is cast to AnchoredPoint, so any pickable parent must be of that type. A
    // parent at depth 2 gives depth 3, a non-pickable parent gives 1, and no parent gives 0.
    if (this.parent != null) {
      if (this.parent.isPickable()) {
        this.depth = ((AnchoredPoint) this.parent).depth + 1;
      } else {
        this.depth = 1;
      }
    } else {
      this.depth = 0;
    }
  }

  @Override
  public final void setBodyMode(final int attrId) {
    this.mode = attrId;
    // Each child applies the mode in turn, so the whole subtree ends with the same mode.
    for (final SceneNode node : this.children) {
      node.setBodyMode(attrId);
    }
  }

  public final void enableDelete() {
    this.state.showDelete = true;
  }

  public final void deselect() {
    this.state.showColor = false;
  }

  public final void unhighlight() {
    this.state.showRotate = false;
  }

  @Override
  public final boolean isPickable() {
    return true;
  }

  public final void select() {
    this.state.showColor = true;
  }

  public final void highlight() {
    // Sets showRotate and showExtra together.
    this.state.showRotate = true;
    this.state.showExtra = true;
  }

  @Override
  public final AnchoredPoint asAnchoredPoint() {
    return this;
  }
}
