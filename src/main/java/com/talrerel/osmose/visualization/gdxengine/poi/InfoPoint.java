/*
 * Point-of-interest marker built from a BasicPoi, named from the POI's entityName, anchored to a
 * parent FurnitureNode and shown with the secondary icon. It takes part in visitor dispatch and
 * can derive its facing direction from its rotation.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.c.a.config.BasicPoi;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;

public final class InfoPoint extends PointOfInterestRepresentation {

  public final String label;

  public InfoPoint(final BasicPoi point, final FurnitureNode parentNode) {
    this.label = point.entityName;
    this.setNameFromPath("InfoPoint_" + this.label);
    this.anchor = parentNode;
    this.addRepresentation(PointOfInterestRepresentation.IconType.SECONDARY);
  }

  @Override
  public final void apply(final Visitor visitor) {
    visitor.visit(this);
  }

  public final void updateOrientation() {
    // The Z axis is rotated by the conjugate of rotation and then normalized; both are copied
    // first, so neither the shared Vector3.Z constant nor rotation is changed.
    this.direction.set(Vector3.Z.cpy().mul(this.rotation.cpy().conjugate()).nor());
  }

  @Override
  public final InfoPoint asInfoPoint() {
    return this;
  }
}
