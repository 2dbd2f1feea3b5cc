/*
 * Draws the twelve edges of an OrientedBox as one Lines3D wireframe child, in the given color with
 * a line width of 4. Both constructors leave the group disabled and hidden, so a caller must
 * enable and show it before it appears. Bounds and selection queries return a new
 * default-constructed OrientedBox or ConvexHull on every call, so this group adds nothing to those
 * computations.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Box3D;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Lines3D;

public final class LineBox extends SceneGroup {

  Lines3D firstMesh;
  Lines3D secondMesh;
  private Box3D boxRenderable;

  /**
   * Builds an empty, hidden group with no line mesh.
   */
  public LineBox() {
    super();
    this.setNameFromPath("LineBox");
    this.setBodyMode(BodyMode.DEFAULT);

    setEnabled(false);
    this.visible = false;
  }

  public LineBox(final OrientedBox box, final Color color) {
    super();
    this.setNameFromPath("LineBox");
    this.setBodyMode(BodyMode.DEFAULT);

    setEnabled(false);
    this.visible = false;
    final Lines3D firstLine = new Lines3D();
    this.addChild(firstLine);
    firstLine.setScene(this);
    firstLine.setColor(color);
    firstLine.lineWidth = 4.0f;
    final Vector3 supportPoint = new Vector3();
    final Vector3 p000 = new Vector3();
    final Vector3 p010 = new Vector3();
    final Vector3 p001 = new Vector3();
    final Vector3 p011 = new Vector3();
    final Vector3 p100 = new Vector3();
    final Vector3 p110 = new Vector3();
    final Vector3 p101 = new Vector3();
    final Vector3 p111 = new Vector3();
    // Each of the eight corners is written into its own vector; the segments below pair them up
    // into face edges and connecting edges.
    box.getCornerNegNegNeg(supportPoint);
    box.getCornerNegNegPos(p010);
    box.getCornerNegPosNeg(p000);
    box.getCornerNegPosPos(p001);
    box.getCornerPosNegNeg(p110);
    box.getCornerPosNegPos(p111);
    box.getCornerPosPosNeg(p100);
    box.getCornerPosPosPos(p101);
    // Four edges of each face, then the four edges joining both faces
    firstLine.addSegment(supportPoint.cpy(), p010.cpy());
    firstLine.addSegment(p010.cpy(), p001.cpy());
    firstLine.addSegment(p001.cpy(), p000.cpy());
    firstLine.addSegment(p000.cpy(), supportPoint.cpy());
    firstLine.addSegment(p110.cpy(), p111.cpy());
    firstLine.addSegment(p111.cpy(), p101.cpy());
    firstLine.addSegment(p101.cpy(), p100.cpy());
    firstLine.addSegment(p100.cpy(), p110.cpy());
    firstLine.addSegment(supportPoint.cpy(), p110.cpy());
    firstLine.addSegment(p010.cpy(), p111.cpy());
    firstLine.addSegment(p001.cpy(), p101.cpy());
    firstLine.addSegment(p000.cpy(), p100.cpy());
    // Called once, after all twelve segments have been added.
    firstLine.build();
  }

  @Override
  public final void destroy() {
    // The base teardown runs first; boxRenderable is detached from this scene and removed from
    // SceneRenderer only when it is non-null.
    super.destroy();
    if (this.boxRenderable != null) {
      this.boxRenderable.setScene((SceneGroup) null);
      SceneRenderer.remove(this.boxRenderable);
    }
  }

  @Override
  public final void releaseResources() {
    super.releaseResources();
    // The mesh references are dropped only after the base class has released its own resources.
    this.firstMesh = null;
    this.secondMesh = null;
  }

  @Override
  public final OrientedBox getMaxBounds() {
    return new OrientedBox();
  }

  @Override
  public final OrientedBox getMinBounds() {
    return new OrientedBox();
  }

  @Override
  public final ConvexHull getSelectionBounds() {
    return new ConvexHull();
  }
}
