/*
 * Edge carrying a direction code, which only toString reads to draw an arrow between its
 * endpoints; the payload value starts null.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers.graph;

public final class DirectedEdge<L, R, T> extends Edge<L, R, T>
{
    private int direction;

    public DirectedEdge( L left_, R right_, int direction_) {
        super();
        left = left_;
        right = right_;
        direction = direction_;
    }

    @Override public final String toString() {
        // Any direction other than FORWARD, not only BACKWARD, prints the left-pointing arrow.
        return "Edge : [" + left.toString() + (direction == Direction.FORWARD ? " -> " : " <- ") + right.toString() + "]\n";
    }

    public static final class Direction
    {
        public static final int FORWARD = 1;
        public static final int BACKWARD = 2;
        private static final int[] VALUES = {FORWARD, BACKWARD};

        protected Direction()
        {
        }
    }
}
