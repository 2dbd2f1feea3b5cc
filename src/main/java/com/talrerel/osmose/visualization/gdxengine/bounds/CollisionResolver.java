/*
 * Builds a tree of nearby furniture. Starting from one piece, each other piece whose minimum
 * bounds lie within 50 units is hung under the current graph node through a forward edge that
 * carries the offset between them, and the search then repeats from each new node. The offset is
 * flattened according to orientation and snapped to one box axis when it clearly leans that way.
 * One shared traversal is reset and reused for every membership check, including the checks in
 * recursive calls.
 */
package com.talrerel.osmose.visualization.gdxengine.bounds;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.loader.collect.Traversal;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.DirectedEdge;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.ModelNode;

public final class CollisionResolver
{
  public final ModelNode group = new ModelNode();
  public final Traversal traversal = new Traversal();
  public final Vector3 offset = new Vector3();

  /**
   * Links every furniture lying within 50 units of the current one and not yet found in the graph
   * to a new sub graph through a directed edge holding their offset, then repeats on each sub graph.
   */
  public final void resolveOverlaps (final ModelNode graph,
                                     final FurnitureNode current,
                                     final Array<FurnitureNode> furnitures) {
    final OrientedBox bounds = current.getMinBounds();
    // One scratch box, overwritten by set for each candidate.
    final OrientedBox test = new OrientedBox();
    final Array<ModelNode> subGraphs = new Array<ModelNode>();
    for (final FurnitureNode e : furnitures) {
      if (e.highlighted) {
        continue;
      }
      if (e == current) {
        continue;
      }
      test.set(e.getMinBounds());
      final float distance = bounds.distance((ConvexHull) test);
      if (distance <= 50.0f) {
        // cpy gives a fresh vector, so sub and the edits below leave the returned world position
        // untouched.
        final Vector3 direction = e.getWorldPosition().cpy().sub(current.getWorldPosition());
        switch (e.orientation) {
          case floor:
            direction.y = 0.0f;
            // Snaps to the axis whose projection is more than twice the other's: with axisX
            // (1,0,0) and axisZ (0,0,1), direction (10,0,3) gives 10 > 6 and becomes (10,0,0),
            // while (4,0,3) matches neither test and stays as it is.
            if (Math.abs(direction.dot(bounds.axisX.cpy())) > 2.0f * Math.abs(direction.dot(bounds.axisZ.cpy()))) {
              direction.set(bounds.axisX.cpy().scl(direction.dot(bounds.axisX)));
            } else if (Math
              .abs(direction.dot(bounds.axisZ.cpy())) > 2.0f * Math.abs(direction.dot(bounds.axisX.cpy()))) {
              direction.set(bounds.axisZ.cpy().scl(direction.dot(bounds.axisZ)));
            }
            break;
          case wall:
            direction.z = 0.0f;
            if (Math.abs(direction.dot(bounds.axisX.cpy())) > 2.0f * Math.abs(direction.dot(bounds.axisY.cpy()))) {
              direction.set(bounds.axisX.cpy().scl(direction.dot(bounds.axisX)));
            } else if (Math
              .abs(direction.dot(bounds.axisY.cpy())) > 2.0f * Math.abs(direction.dot(bounds.axisX.cpy()))) {
              direction.set(bounds.axisY.cpy().scl(direction.dot(bounds.axisY)));
            }
            break;
          case floor_and_wall:
            direction.z = 0.0f;
            direction.y = 0.0f;
            break;
          default:
            break;
        }
        // check if current group already holds this furniture
        traversal.reset();
        traversal.mode = Traversal.Mode.FIND;
        traversal.start = e;
        // Clears visit marks left by the previous search, which would otherwise stop this
        // traversal early.
        graph.resetVisited();
        graph.accept(traversal);
        if (!traversal.finished) {
          final ModelNode sub = new ModelNode();
          sub.setItem(e);
          final DirectedEdge edge = new DirectedEdge<>(graph, sub, DirectedEdge.Direction.FORWARD);
          edge.value = direction;
          graph.addEdge(edge);
          sub.addEdge(edge);

          // Recursion waits until the scan ends, so every direct neighbour is linked under current
          // before any deeper level is explored.
          subGraphs.add(sub);
        }
      }
    }
    // dive deeper
    for (final ModelNode m : subGraphs) {
      final FurnitureNode f = m.getModel();
      this.resolveOverlaps(m, f, furnitures);
    }
  }
}
