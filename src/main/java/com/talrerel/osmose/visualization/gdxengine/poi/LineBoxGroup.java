/*
 * Disabled, hidden node group that owns one SegmentGroup child. Releasing resources runs the base
 * release and then empties that child's list of line strips.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;

public final class LineBoxGroup extends NodeGroup {

  final SegmentGroup segments;

  public LineBoxGroup() {
    super();
    this.setNameFromPath("LineBox");
    this.setBodyMode(BodyMode.DEFAULT);

    setEnabled(false);
    this.visible = false;
    this.segments = new SegmentGroup();
    this.addChild(this.segments);
  }

  @Override
  public final void releaseResources() {
    super.releaseResources();
    this.segments.segments.clear();
  }
}
