/*
 * Graph node holding a FurnitureNode. addEdge adds an edge once per identity and flags the
 * neighbour cache for rebuild. propagateMove applies a move to this node's furniture, then
 * recursively to neighbours on the side the normal points to, with a visited list guarding against
 * cycles.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers.graph;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

public final class ModelNode extends GraphNode
{
    public ModelNode()
    {
        // The base class leaves edges null, so it is created here.
        this.edges = new Array<>();
    }

    public final boolean addEdge(final Edge<GraphNode<FurnitureNode>, GraphNode<FurnitureNode>, Vector3> edge)
    {
        if (!this.edges.contains(edge, true))
        {
            this.edges.add(edge);
            changed = true;
            return true;
        }
        return false;
    }

    public final FurnitureNode getModel()
    {
        return (FurnitureNode) this.item;
    }

    public final void propagateMove(final Vector3 position, final boolean snapping, final Vector3 normal)
    {
        propagateMove(position, snapping, normal, new Array<ModelNode>());
    }

    private void propagateMove(final Vector3 position, final boolean snapping, final Vector3 normal, final Array<ModelNode> visited)
    {
        if (visited.contains(this, true)) return;
        visited.add(this);
        // Snapping moves use move with the item's own mode and no group; other moves use
        // translate.
        if (snapping) ((FurnitureNode) item).move(position, true, ((FurnitureNode) item).mode, null);
        else ((FurnitureNode) item).translate(position, true);

        // pass the move on to the neighbours lying in the direction of the normal
        for (Edge relation : (Array<Edge>) edges)
        {
            // Edges without a Vector3 value never pass the move on.
            if ((relation.value != null) && (relation.value instanceof Vector3))
            {
                // The edge vector is read as pointing from left to right, so it is negated when
                // this node is the right end. Example: value (1,0,0), normal (1,0,0): from the
                // left end the dot is 1 and the right node moves; from the right end it is -1 and
                // the left node stays.
                if ((relation.right == this) && ((Vector3) relation.value).cpy().scl(-1).dot(normal) > 0)
                {
                    ((ModelNode)(relation.left)).propagateMove(position, snapping, normal, visited);
                }
                else if ((relation.right != this) && ((Vector3) relation.value).dot(normal) > 0)
                {
                    ((ModelNode)(relation.right)).propagateMove(position, snapping, normal, visited);
                }
            }
        }
    }

    @Override public final String toString()
    {
        return "Node : " + ((FurnitureNode) this.item).toString();
    }

    @Override public final Object getItem()
    {
        return (FurnitureNode) this.item;
    }
}
