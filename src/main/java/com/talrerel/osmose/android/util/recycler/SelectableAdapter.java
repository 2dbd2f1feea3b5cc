/*
 * FlexibleAdapter base that adds context and image-loader lookup, a private observer fan-out,
 * tracking of invalidated positions, sorted item installation and an expanded or collapsed state
 * driven by item counts. RecyclerView observers registered through the overridden methods are kept
 * in a local set; only the inner observer is registered with the base adapter, on attach, and it
 * forwards each notification while marking changed positions for isInvalidated. setItems sorts and
 * installs data through a task posted to the main thread, which detach cancels. Empty-view updates
 * recompute the expanded flag and notify listeners, and clicks on OTHER items go to overridable
 * hooks.
 */
package com.talrerel.osmose.android.util.recycler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

/**
 * Registers itself as the listener for its own item click, item long click and update callbacks
 * in the private constructor, so every public constructor must chain through this().
 */
public abstract class SelectableAdapter<I extends RecyclerItem> extends FlexibleAdapter<I>
        implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener, FlexibleAdapter.OnUpdateListener {

    /**
     * Main-thread handler used by setItems; its pending posts are dropped on detach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The chosen constructor sets only one of the two references; both are weak, so the adapter
     * does not keep the activity or fragment from being collected.
     */
    private WeakReference<Activity> activity;
    private WeakReference<Fragment> fragment;
    final Set<ExpandListener> expandListeners = new HashSet<>();
    final Set<CollapseListener> collapseListeners = new HashSet<>();
    /**
     * Starts EXPANDED; onUpdateEmptyView moves it between EXPANDED and COLLAPSED.
     */
    private int expandState = ExpandState.EXPANDED;
    /**
     * The list last installed by setItems, already sorted; copyItems reads it.
     */
    public List<I> items = Lists.newArrayList();
    /**
     * When present it orders setItems; when absent, items use their natural order.
     */
    public Optional<Comparator<RecyclerItem>> comparator = Optional.absent();
    /**
     * Filled by selectItem and selectAll and emptied by deselect; as a set, a position selected
     * twice keeps one entry.
     */
    private final Set<Integer> selectedPositions = Sets.newHashSet();
    /** Positions notified as changed since their last isInvalidated check. */
    private final Set<Integer> invalidatedPositions = Sets.newHashSet();
    /**
     * Null until the first registration in registerAdapterDataObserver; the forwarding observer
     * iterates it unguarded, so it assumes at least one registration happened before any
     * notification.
     */
    private Set<RecyclerView.AdapterDataObserver> observers;
    /**
     * Fans each notification out to every observer registered through the overridden
     * register/unregister methods; the payload variant also calls the plain range variant first,
     * so registered observers receive both calls.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {

        @Override
        public final void onChanged() {
            super.onChanged();

            for (final RecyclerView.AdapterDataObserver adapterObserver : observers) {
                adapterObserver.onChanged();
            }
        }

        @Override
        public final void onItemRangeChanged(final int positionStart, final int itemCount) {
            // Marks every position in the range, e.g. start 4 with count 3 marks 4, 5 and 6,
            // before forwarding.
            for (int i = positionStart; i < positionStart + itemCount; ++i) {
                invalidatedPositions.add(i);
            }
            for (final RecyclerView.AdapterDataObserver adapterObserver : observers) {
                adapterObserver.onItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeChanged(final int positionStart, final int itemCount, final Object payload) {
            onItemRangeChanged(positionStart, itemCount);

            for (final RecyclerView.AdapterDataObserver adapterObserver : observers) {
                adapterObserver.onItemRangeChanged(positionStart, itemCount, payload);
            }
        }

        @Override
        public final void onItemRangeInserted(final int positionStart, final int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

            for (final RecyclerView.AdapterDataObserver adapterObserver : observers) {
                adapterObserver.onItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeRemoved(final int positionStart, final int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);

            for (final RecyclerView.AdapterDataObserver adapterObserver : observers) {
                adapterObserver.onItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            // Moves are forwarded without marking any position.
            for (final RecyclerView.AdapterDataObserver adapterObserver : observers) {
                adapterObserver.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        }
    };

    // Should be called by any constructor of this class.
    private SelectableAdapter() {
        // Starts from an empty list and runs before any observer is registered, which
        // setHasStableIds requires.
        super(Lists.newArrayList());
        addListener(this);
        setHasStableIds(true);
    }

    public SelectableAdapter(final Activity activity) {
        this();
        this.activity = new WeakReference<>(activity);
    }

    public SelectableAdapter(final Fragment fragment) {
        this();
        this.fragment = new WeakReference<>(fragment);
    }

    /**
     * Prefers a live fragment's context, then a live activity; throws when neither was set or both
     * referents are gone.
     */
    protected final Context getContext() {
        if (fragment != null && fragment.get() != null) {
            return fragment.get().getContext();
        } else if (activity != null && activity.get() != null) {
            return activity.get();
        } else {
            throw new IllegalStateException("Adapter not attached to context");
        }
    }

    /**
     * Ties the request manager to the narrowest live owner: a resumed fragment, else an activity
     * that is not finishing, else the given context.
     */
    public final RequestManager getRequestManager(final Context context) {
        if (fragment != null
                && fragment.get() != null
                && fragment.get().isResumed()) {
            return Glide.with(fragment.get());
        } else if (activity != null
                && activity.get() != null
                && !activity.get().isFinishing()) {
            return Glide.with(activity.get());
        } else {
            return Glide.with(context);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        try {
            super.registerAdapterDataObserver(observer);
        } catch (final IllegalStateException ignored) {
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        handler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        recyclerView.stopScroll();
        try {
            super.unregisterAdapterDataObserver(observer);
        } catch (final IllegalStateException ignored) {
        }
        if (observers != null) {
            observers.clear();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public final void registerAdapterDataObserver(final RecyclerView.AdapterDataObserver dataObserver) {
        if (observers == null) {
            observers = Sets.newHashSet();
        }
        observers.add(dataObserver);
    }

    @Override
    public final void unregisterAdapterDataObserver(final RecyclerView.AdapterDataObserver dataObserver) {
        if (observers == null) {
            return;
        }
        observers.remove(dataObserver);
    }

    /**
     * Whether the item at the position was notified as changed since the last call for it; the
     * call clears the mark.
     */
    public final boolean isInvalidated(final int position) {
        return invalidatedPositions.remove(position);
    }

    public final void selectItem(final int position) {
        updateSelection(Lists.newArrayList(new Integer[]{position}));
    }

    /**
     * Update the adapter selection state with given positions.
     *
     * @param positions Positions in adapter.
     */
    private void updateSelection(final List<Integer> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        selectedPositions.addAll(positions);
        if (positions.size() > 5) {
            Collections.sort(positions);
            notifyItemRangeChanged(positions.get(0), Math.max(1, positions.get(positions.size() - 1) - positions.get(0) + 1));
        } else {
            for (final int position : positions) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * With zero items the list is empty and nothing happens; with more than five items one range
     * from 0 to count - 1 is notified.
     */
    public final void selectAll() {
        final int count = getItemCount();
        final List<Integer> positions = Lists.newArrayListWithCapacity(count);
        for (int i = 0; i < count; ++i) {
            positions.add(i);
        }
        updateSelection(positions);
    }

    /**
     * Returns whether the position was selected; no change is notified, so the row is not rebound
     * here.
     */
    public final boolean deselect(int itemPos) {
        return selectedPositions.remove(itemPos);
    }

    /**
     * Calls the listener at once with the current state so it starts in step.
     */
    public final void addExpandListener(final ExpandListener listener) {
        expandListeners.add(listener);
        listener.onExpandChanged(isExpanded());
    }

    /**
     * Runs later on the main thread even when called from it, and sorts the caller's list in
     * place.
     */
    public void setItems(final List<I> items) {
        handler.post(() -> {
            if (comparator.isPresent()) {
                Collections.sort(items, comparator.get());
            } else {
                try {
                    Collections.sort(items);
                } catch (final IllegalArgumentException e) {
                    if (!items.isEmpty() && items.get(0) instanceof SpecialItem) {
                        throw new IllegalArgumentException(
                                "Item type : " + items.get(0).content().getClass().getName(), e);
                    } else {
                        throw e;
                    }
                }
            }
            // Collects the incoming items' headers, then relinks each item still in the adapter to
            // the equal header instance from the new list, found by indexOf and equals, before the
            // data set is replaced.
            if (areHeadersShown()) {
                final List<IHeader> headers = Lists.newArrayList();
                for (final RecyclerItem item : items) {
                    if (item instanceof ISectionable) {
                        final IHeader header = ((ISectionable) item).getHeader();
                        if (header != null) {
                            headers.add(header);
                        }
                    }
                }
                for (int i = 0; i < getItemCount(); ++i) {
                    final RecyclerItem item = getItem(i);
                    if (item instanceof ISectionable) {
                        final ISectionable headedItem = (ISectionable) item;
                        final IHeader header = headedItem.getHeader();
                        if (header != null) {
                            final int headerIndex = headers.indexOf(header);
                            if (headerIndex >= 0) {
                                headedItem.setHeader(headers.get(headerIndex));
                            }
                        }
                    }
                }
            }
            // items is assigned only after the adapter holds the new data.
            updateDataSet(items);
            this.items = items;
        });
    }

    /**
     * Copies the last installed list so edits do not reach the adapter; without headers only OTHER
     * items are kept.
     */
    public final List<I> copyItems(final boolean withHeaders) {
        final List<I> items = Lists.newArrayList(this.items);

        if (!withHeaders) {
            final Iterator<I> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().type() != RecyclerItem.ItemType.OTHER) {
                    iterator.remove();
                }
            }
        }

        return items;
    }

    @Override
    public final void onUpdateEmptyView(final int count) {
        boolean expanded;

        // true when there is nothing, or only one or two items none of which is of type OTHER
        expanded = count <= 0;

        if (!expanded && count <= 2) {
            expanded = getItem(0).type() != RecyclerItem.ItemType.OTHER;

            if (expanded && count == 2) {
                expanded = getItem(1).type() != RecyclerItem.ItemType.OTHER;
            }
        }

        if (expandState == ExpandState.COLLAPSED) {
            if (expanded) {
                expandState = ExpandState.EXPANDED;

                for (final ExpandListener listener : expandListeners) {
                    listener.onExpandChanged(expanded);
                }
            }
        } else if (expandState == ExpandState.EXPANDED && !expanded) {
            expandState = ExpandState.COLLAPSED;

            for (final ExpandListener listener : expandListeners) {
                listener.onExpandChanged(expanded);
            }
        }

        // Notify the collapse listeners
        if (!expanded) {
            for (final CollapseListener listener : collapseListeners) {
                listener.onCollapsed();
            }
        }
    }

    // Only items of type OTHER are passed on to isSelectable.
    @Override
    public final boolean onItemClick(int itemPos) {
        final RecyclerItem item = getItem(itemPos);

        if (item.type() == RecyclerItem.ItemType.OTHER) {
            return isSelectable((I) item, itemPos);
        } else {
            return false;
        }
    }

    @Override
    public final void onItemLongClick(int itemPos) {
        final RecyclerItem item = getItem(itemPos);

        if (item.type() == RecyclerItem.ItemType.OTHER) {
            onItemClicked((I) item, itemPos);
        }
    }

    public final boolean isExpanded() {
        return expandState == ExpandState.EXPANDED;
    }

    /**
     * Defaults to false, so onItemClick reports false for every item unless this is overridden.
     */
    public boolean isSelectable(I item, int position) {
        return false;
    }

    public void onItemClicked(final I item, final int position) {
        // Subclasses may override.
    }

    /**
     * Int constants for expandState; values returns a copy of the shared array.
     */
    private static final class ExpandState {

        public static final int EXPANDED = 1;

        public static final int COLLAPSED = 2;

        private static final int[] VALUES = new int[]{EXPANDED, COLLAPSED};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ExpandState() {}
    }

    /**
     * Called on each empty-view update that computes a collapsed state, even when already
     * collapsed.
     */
    public interface CollapseListener {
        void onCollapsed();
    }

    /**
     * Called when the state flips, and once on registration with the current state.
     */
    public interface ExpandListener {
        void onExpandChanged(final boolean expanded);
    }
}
