/*
 * Disabled, hidden scene group that turns LineSegments into LineStrip3D children of one color and
 * width 3. It also keeps its own list of every strip it created.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.LineStrip3D;

import java.util.ArrayList;

public final class SegmentGroup extends SceneGroup {

  final ArrayList<LineStrip3D> segments;

  public SegmentGroup() {
    super();
    this.segments = new ArrayList<>();

    setEnabled(false);
    this.setBodyMode(BodyMode.DEFAULT);

    this.visible = false;
  }

  public final void addSegments(final ArrayList<LineSegment> segments, final Color color) {
    for (final LineSegment segment : segments) {
      // Null entries are skipped. Each segment's start and end vectors are passed to the strip
      // directly, not copied.
      if (segment != null) {
        final LineStrip3D line = new LineStrip3D(segment.start, segment.end, color);
        line.lineWidth = 3.0f;
        line.build();
        this.addChild(line);
        // Each strip is both a child and an entry in segments, and LineBoxGroup clears that list
        // on release.
        this.segments.add(line);
      }
    }
  }
}
