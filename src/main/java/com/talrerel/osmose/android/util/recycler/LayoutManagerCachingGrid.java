/*
 * Grid layout manager that lays out three extra viewport lengths of items along the scroll axis.
 */
package com.talrerel.osmose.android.util.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class LayoutManagerCachingGrid extends GridLayoutManager {

    public LayoutManagerCachingGrid(Context context, int itemColCount, int orientation, boolean reverseLayout) {
        super(context, itemColCount, orientation, reverseLayout);
    }

    @Override
    protected final int getExtraLayoutSpace(final RecyclerView.State state) {
        // Orientation 0 is horizontal and uses the width; otherwise the height is used, so a 1000
        // px tall list lays out 3000 px beyond the visible area.
        if (getOrientation() != 0) {
            return getHeight() * 3;
        } else {
            return getWidth() * 3;
        }
    }
}
