/*
 * Graph node holding an item and edges whose value is a Vector3. A Traversal walks the graph
 * through accept, a depth-first visit that sets visited, so resetVisited must run from the start
 * node first. getNeighbours caches neighbour nodes and rebuilds them only after changed is set by
 * edge changes.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers.graph;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.loader.collect.Traversal;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

public abstract class GraphNode<T>
{
    public boolean visited;

    protected T item;

    /**
     * Left null here; subclasses must create it before any method iterates it.
     */
    protected Array<Edge<GraphNode<T>, GraphNode<T>, Vector3>> edges;
    protected boolean changed;

    private final Array<GraphNode<T>> edgeNodes = new Array<>();

    public final void setItem(final T value)
    {
        this.item = value;
    }

    public abstract T getItem();

    public final void accept(final Traversal traversal)
    {
        // work of the traversal mode on this node
        switch(traversal.mode)
        {
            // FIND sets finished once the start item is met; INDEX records that node's edge count;
            // ROOT keeps the node, cast to ModelNode; COLLECT adds every item reached. The walk
            // goes on through the whole component in every mode.
            case Traversal.Mode.FIND: if (!traversal.finished && getItem() == traversal.start) traversal.finished = true; break;
            case Traversal.Mode.INDEX: if (getItem() == traversal.start) traversal.count = edges.size; break;
            case Traversal.Mode.ROOT: if (getItem() == traversal.start) traversal.root = (ModelNode) this; break;
            case Traversal.Mode.COLLECT: traversal.results.add((FurnitureNode) getItem()); break;
        }
        visited = true;

        // go on through the neighbours not visited yet
        for (Edge<GraphNode<T>, GraphNode<T>, Vector3> edge : edges)
        {
            // Each edge leads on through its right end when that is another unvisited node,
            // otherwise through its left end; null edges are skipped.
            if ((edge != null) && edge.right != this && !edge.right.visited) edge.right.accept(traversal);
            else if ((edge != null) && edge.left != this && !edge.left.visited) edge.left.accept(traversal);
        }
    }

    public final void resetVisited()
    {
        visited = false;

        for (Edge<GraphNode<T>, GraphNode<T>, Vector3> edge : edges)
        {
            // Only neighbours still marked visited are entered, so the recursion stops at nodes
            // already cleared.
            if (edge.right.visited) edge.right.resetVisited();

            if (edge.left.visited) edge.left.resetVisited();
        }
    }

    /**
     * Removes every edge from the neighbours that share the same edge objects and nulls its
     * endpoints; the node's item is cleared too.
     */
    public final void clearEdges()
    {
        for (Edge<GraphNode<T>, GraphNode<T>, Vector3> edge : edges)
        {
            // Each neighbour is marked changed so its cached list is rebuilt; this node's own list
            // is cleared after the loop rather than during it.
            if (edge.right != null && edge.right != this) { edge.right.edges.removeValue(edge, true); edge.right.changed = true; }
            if (edge.left != null && edge.left != this) { edge.left.edges.removeValue(edge, true); edge.left.changed = true; }
            edge.right = null;
            edge.left = null;
            edge.value = null;
        }
        edges.clear();

        this.item = null;
    }

    public final Array<Edge<GraphNode<T>, GraphNode<T>, Vector3>> getEdges()
    {
        return edges;
    }

    public final Array<GraphNode<T>> getNeighbours()
    {
        if (changed)
        {
            edgeNodes.clear();
            // Only the right endpoint of each edge is taken, and the returned array is shared and
            // refilled after the next change.
            for (Edge<GraphNode<T>, GraphNode<T>, Vector3> edge : edges) edgeNodes.add(edge.right);
            changed = false;
        }
        return edgeNodes;
    }
}
