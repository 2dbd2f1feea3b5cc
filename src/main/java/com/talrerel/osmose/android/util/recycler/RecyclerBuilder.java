/*
 * Wires a RecyclerView to a SelectableAdapter. A static factory picks the layout manager, and
 * chained setters collect span layouts, spacing decorations, a placeholder view and a collapse
 * listener. apply() pushes all of it onto the view and installs the adapter. release() removes the
 * adapter listeners added in apply(), detaches the view from its parent and nulls every reference,
 * so one builder serves a single apply/release cycle.
 */
package com.talrerel.osmose.android.util.recycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Sets;
import com.talrerel.osmose.android.sealy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RecyclerBuilder {
    private RecyclerView recyclerView;
    private SelectableAdapter adapter;
    /**
     * Layout ids whose items fill a whole grid row and get no spacing. The set starts with the
     * shared header and footer layouts and grows through addSpanLayoutIds.
     */
    private Set<Integer> spanLayoutIds = Sets.newHashSet(
            R.layout.utils_list_header,
            R.layout.utils_list_footer,
            R.layout.utils_list_footer_text,
            R.layout.utils_list_footer_button
    );
    /**
     * Decorations are held until apply(), which gives each one the span layout ids as exclusions.
     */
    private List<AdapterItemDecoration> decorations = new ArrayList<>();
    public View placeholderView;
    private RecyclerView.LayoutManager layoutManager;
    private SelectableAdapter.ExpandListener visibilityListener;
    public SelectableAdapter.CollapseListener stateListener;

    /**
     * Builds a non-reversed LinearLayoutManager and hands it to the linear factory, which attaches
     * it to the view at once.
     */
    public static RecyclerBuilder createLinear(
            final RecyclerView recyclerView,
            final SelectableAdapter selectableAdapter,
            final int direction) {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), direction, false);
        return create(linearLayoutManager, recyclerView, selectableAdapter);
    }

    /**
     * Starts with a one-column GridLayoutManager that setSpanCount can widen. Unlike the linear
     * factory, this one only attaches the manager in apply().
     */
    public static RecyclerBuilder create(
            final RecyclerView recyclerView,
            final SelectableAdapter selectableAdapter,
            final int orientation) {
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), 1, orientation, false);
        final RecyclerBuilder builder = new RecyclerBuilder();
        builder.recyclerView = recyclerView;
        builder.adapter = selectableAdapter;
        builder.layoutManager = gridLayoutManager;
        return builder;
    }

    public static RecyclerBuilder create(
            final LinearLayoutManager layoutManager,
            final RecyclerView recyclerView,
            final SelectableAdapter selectableAdapter) {
        final RecyclerBuilder builder = new RecyclerBuilder();
        builder.recyclerView = recyclerView;
        builder.adapter = selectableAdapter;
        builder.layoutManager = layoutManager;
        builder.recyclerView.setLayoutManager(builder.layoutManager);
        return builder;
    }

    /**
     * Only a grid manager takes a span count. On the linear path the cast fails, an error is
     * logged, and the builder comes back unchanged so chaining continues.
     */
    public final RecyclerBuilder setSpanCount(final int spanCount) {
        try {
            ((GridLayoutManager) layoutManager).setSpanCount(spanCount);
        } catch (ClassCastException e) {
            Log.e("RecyclerUtils", "Cannot set span count on this layout manager");
        }
        return this;
    }

    public final RecyclerBuilder addSpanLayoutIds(final int... spanIds) {
        for (final int id : spanIds) {
            spanLayoutIds.add(id);
        }
        return this;
    }

    public final RecyclerBuilder addSpacer(final int spaceSize) {
        decorations.add(new SpacingItemDecoration(spaceSize));
        return this;
    }

    /**
     * View shown in place of the recyclerView, toggled by the adapter.
     */
    public final RecyclerBuilder setPlaceholderView(final View placeholder) {
        this.placeholderView = placeholder;
        return this;
    }

    public final RecyclerBuilder setStateListener(final SelectableAdapter.CollapseListener stateListener) {
        this.stateListener = stateListener;
        return this;
    }

    /**
     * Reads every configured field, so it must run after all setters.
     */
    public final void apply() {
        // The lookup is installed only for grids wider than one column. Example: with span count
        // 3, an item whose view type equals the utils_list_header layout id gets span 3, while any
        // other item gets 1.
        if (layoutManager instanceof GridLayoutManager &&
                ((GridLayoutManager) layoutManager).getSpanCount() > 1) {
            // Items using one of the span layouts take the whole row
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(
                    new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public final int getSpanSize(final int position) {
                            if (adapter != null &&
                                    layoutManager != null) {
                                final int ref = adapter.getItemViewType(position);
                                if (spanLayoutIds.contains(ref)) {
                                    return ((GridLayoutManager) layoutManager).getSpanCount();
                                }
                            }
                            return 1;
                        }
                    });
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.setItemAnimator(new NoAnimator());

        // All decorations share one exclusion set, so spacing skips headers, footers and the other
        // full-row layouts.
        for (final AdapterItemDecoration decoration : decorations) {
            final Set<Integer> excludedLayouts = this.spanLayoutIds;
            decoration.excludedLayouts.addAll(excludedLayouts);
            recyclerView.addItemDecoration(decoration);
        }

        final View placeholder = placeholderView;
        final View list = recyclerView;
        if (placeholderView != null) {
            // While the adapter reports expanded, the placeholder is shown and the list turns
            // INVISIBLE but keeps its layout space. Otherwise the placeholder is GONE. The local
            // copies keep the lambda working after release() nulls the fields.
            visibilityListener = isExpanded -> {
                placeholder.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                list.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
            };
            adapter.addExpandListener(visibilityListener);
        }

        if (stateListener != null) {
            adapter.collapseListeners.add(stateListener);
            // Fires onCollapsed at once when the adapter is already collapsed, so the listener
            // does not wait for a state change.
            if (!adapter.isExpanded()) {
                stateListener.onCollapsed();
            }
        }

        recyclerView.setLayoutFrozen(false);
        // Unlike setAdapter, swapAdapter keeps the recycled view pool, and false leaves the
        // existing views in place instead of recycling them all first.
        recyclerView.swapAdapter(adapter, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.requestLayout();
    }

    /**
     * Undoes apply() step by step. Calling apply() or release() again afterwards dereferences the
     * nulled fields.
     */
    public final void release() {
        adapter.expandListeners.remove(visibilityListener);
        visibilityListener = null;
        adapter.collapseListeners.remove(stateListener);
        stateListener = null;
        // A NullPointerException during detach is swallowed so the reference clearing below still
        // runs.
        try {
            if (recyclerView != null) {
                adapter.onDetachedFromRecyclerView(recyclerView);
                final ViewGroup parent = (ViewGroup) recyclerView.getParent();
                if (parent != null) {
                    parent.removeView(recyclerView);
                }
            }
        } catch (NullPointerException ignored) {
        }
        spanLayoutIds = null;
        recyclerView = null;
        adapter = null;
        layoutManager = null;
        decorations.clear();
        decorations = null;
        placeholderView = null;
    }


    private final static class NoAnimator
            extends
            DefaultItemAnimator {
        private NoAnimator() {
            setSupportsChangeAnimations(false);
        }
    }
}
