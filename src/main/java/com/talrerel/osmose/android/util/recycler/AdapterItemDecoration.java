/*
 * Base for item decorations that decide per adapter position whether an item is decorated. Each
 * getItemOffsets and onDraw call re-reads the RecyclerView's adapter and casts it to
 * SelectableAdapter, so subclasses must call super before isDecorated to see the current adapter.
 */
package com.talrerel.osmose.android.util.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.Set;

public abstract class AdapterItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Layout resource ids whose items are left undecorated.
     */
    final Set<Integer> excludedLayouts = Sets.newHashSet();
    private Optional<SelectableAdapter> adapter = Optional.absent();

    /**
     * False until a super call has stored an adapter, and false for a null item.
     */
    protected final boolean isDecorated(int position) {
        if (adapter.isPresent()) {
            final IFlexible item = adapter.get().getItem(position);
            return item != null && !excludedLayouts.contains(item.getLayoutRes());
        } else {
            return false;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        adapter = Optional.fromNullable((SelectableAdapter) parent.getAdapter());
    }

    @Override
    public void onDraw(Canvas outCanvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(outCanvas, parent, state);
        adapter = Optional.fromNullable((SelectableAdapter) parent.getAdapter());
    }
}
