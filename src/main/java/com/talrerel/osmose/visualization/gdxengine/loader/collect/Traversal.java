/*
 * Walk state that GraphNode.accept reads and fills: mode picks what to record, start is the item
 * sought, and count, root and results hold the outcome. Each public method resets it, sets mode
 * and start, clears visited flags from the given node and walks from there, so one instance can be
 * reused.
 */
package com.talrerel.osmose.visualization.gdxengine.loader.collect;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.GraphNode;
import com.talrerel.osmose.visualization.gdxengine.helpers.graph.ModelNode;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.InfoPoint;

public final class Traversal implements Visitor
{
    public int mode;
    public int count;
    public boolean finished;
    public final Array<FurnitureNode> results = new Array<>();

    public FurnitureNode start;
    public ModelNode root;

    /**
     * root is cleared here, so a ROOT walk that finds nothing leaves root null; start is not
     * cleared.
     */
    public final void reset()
    {
        results.clear();
        root = null;

        finished = false;
        count = 0;
    }

    public final int traverseFrom(final FurnitureNode item, final GraphNode<FurnitureNode> start)
    {
        reset();
        mode = Mode.INDEX;
        this.start = item;

        start.resetVisited();
        start.accept(this);
        // The edge count of the reached node holding item, or 0 if none holds it.
        return count;
    }

    public final void traverseMove(final Vector3 angles, final FurnitureNode start,
        final ModelNode graphStart, final boolean snaps, final Vector3 normal)
    {
        reset();
        mode = Mode.ROOT;
        this.start = start;

        graphStart.resetVisited();
        graphStart.accept(this);

        // The move spreads only when a node holding start was found; otherwise nothing moves.
        if (root != null) root.propagateMove(angles, snaps, normal);
    }

    public final Array<FurnitureNode> collectNodes(final ModelNode start, final FurnitureNode item)
    {
        reset();
        mode = Mode.ROOT;
        this.start = item;

        start.resetVisited();
        start.accept(this);

        // Only the direct neighbours of the found node are added, and none if no node holds item.
        if (root != null) for (GraphNode edge : (Array<GraphNode>) root.getNeighbours()) ((Array) results).add(edge.getItem());

        // The returned array is the shared field, emptied by the next reset.
        return results;
    }

    @Override public final void visit(final ConfigPoint configPoint) {

    }

    @Override public final void visit(final FurnitureNode piece) {

    }

    @Override public final void visit(final InfoPoint infoPoint) {

    }

    public static final class Mode
    {
        public static final int FIND = 1;
        public static final int INDEX = 2;
        public static final int ROOT = 3;
        public static final int COLLECT = 4;
        private static final int[] VALUES = {FIND, INDEX, ROOT, COLLECT};

        public static int[] values()
        {
            // A copy, so callers cannot alter VALUES.
            return VALUES.clone();
        }

        protected Mode()
        {
        }
    }
}
