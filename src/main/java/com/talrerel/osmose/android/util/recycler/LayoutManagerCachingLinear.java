/*
 * Linear layout manager that lays out four extra viewport lengths of items along the scroll axis.
 */
package com.talrerel.osmose.android.util.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LayoutManagerCachingLinear extends LinearLayoutManager {

    public LayoutManagerCachingLinear(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    protected final int getExtraLayoutSpace(final RecyclerView.State state) {
        // Orientation 0 (horizontal) uses the width, otherwise the height; a 600 px wide
        // horizontal list lays out 2400 px beyond view.
        if (getOrientation() != 0) {
            return getHeight() * 4;
        } else {
            return getWidth() * 4;
        }
    }
}
