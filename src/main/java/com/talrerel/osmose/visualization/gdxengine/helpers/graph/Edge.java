/*
 * Base link between two endpoints with a payload value; two edges are equal only with the same
 * runtime class and the very same left and right objects, in order, ignoring value.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers.graph;

public abstract class Edge<L, R, T>
{
    public L left;
    public R right;

    public T value;

    protected Edge()
    {
    }

    @Override public String toString() {
        return "edge : [" + left.toString() + "; " + right.toString() + "]\n";
    }

    @Override public boolean equals(Object obj)
    {
        if ((obj == null) || (obj.getClass() != this.getClass())) return false;

        Edge<L, R, T> link = (Edge<L, R, T>) obj;
        return (
            (link.right == right) && (link.left == left));
    }
}
