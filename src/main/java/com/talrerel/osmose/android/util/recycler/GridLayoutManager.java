/*
 * Grid layout manager that jumps back to the top whenever items are inserted at position 0, so
 * rows added at the head stay in view instead of landing above the visible area.
 */
package com.talrerel.osmose.android.util.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int itemColCount) {
        super(context, itemColCount);
    }

    public GridLayoutManager(Context context, int itemColCount, int orientation, boolean reverseLayout) {
        super(context, itemColCount, orientation, reverseLayout);
    }

    /**
     * Final, so subclasses keep the scroll-to-top.
     */
    @Override public final void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        if (positionStart == 0) {
            scrollToPosition(0);
        }
    }
}
