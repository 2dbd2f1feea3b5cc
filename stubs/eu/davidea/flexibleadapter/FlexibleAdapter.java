// Stand-in for FlexibleAdapter 5.0 (eu.davidea:flexible-adapter): the version the app was built with is not
// on Maven Central (5.1.0 there is built on AndroidX). A small working adapter on the support RecyclerView
// with only the members the app calls: items bound by their layout, listeners, headers, selection.
package eu.davidea.flexibleadapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Handler mHandler = new Handler(Looper.getMainLooper());
    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;
    protected OnUpdateListener mUpdateListener;
    private final List<T> items = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private boolean headersShown;
    private int mode;
    private boolean notifyMoveOfFilteredItems;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        if (items != null) this.items.addAll(items);
        addListener(listeners);
    }

    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) mItemClickListener = (OnItemClickListener) listener;
        if (listener instanceof OnItemLongClickListener) mItemLongClickListener = (OnItemLongClickListener) listener;
        if (listener instanceof OnUpdateListener) {
            mUpdateListener = (OnUpdateListener) listener;
            mUpdateListener.onUpdateEmptyView(getItemCount());
        }
        return this;
    }

    public void updateDataSet(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            for (T item : newItems) {
                if (headersShown && item instanceof ISectionable) {
                    IHeader header = ((ISectionable) item).getHeader();
                    if (header != null && !items.contains(header)) items.add((T) header);
                }
                items.add(item);
            }
        }
        selected.clear();
        notifyDataSetChanged();
        if (mUpdateListener != null) mUpdateListener.onUpdateEmptyView(getItemCount());
    }

    /** Inserts the item at the position; a position past the end appends it. */
    public boolean addItem(int position, T item) {
        if (position < 0 || position > items.size()) position = items.size();
        items.add(position, item);
        notifyItemInserted(position);
        if (mUpdateListener != null) mUpdateListener.onUpdateEmptyView(getItemCount());
        return true;
    }

    /** Removes the items at the positions (the payload is the change's kind, unused here). */
    public void removeItems(List<Integer> positions, Object payload) {
        List<Integer> sorted = new ArrayList<>(positions);
        Collections.sort(sorted, Collections.reverseOrder());
        for (int position : sorted) {
            if (position >= 0 && position < items.size()) {
                items.remove(position);
                // Selected positions after a removed item keep their old numbers here, while the
                // library shifts them down to follow the list.
                selected.remove(position);
                notifyItemRemoved(position);
            }
        }
        if (mUpdateListener != null) mUpdateListener.onUpdateEmptyView(getItemCount());
    }

    public T getItem(int position) {
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(items);
    }

    public int getGlobalPositionOf(IFlexible item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item != null ? item.hashCode() : RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (T item : items) {
            if (item.getLayoutRes() == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return item.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("No item for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        holder.itemView.setActivated(isSelected(position));
        getItem(position).bindViewHolder(this, holder, position, payloads);
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /**
     * Any position is selected or cleared, even one whose item is not selectable, whereas the
     * library skips items that are not selectable.
     */
    public void toggleSelection(int position) {
        if (!selected.remove(position)) selected.add(position);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 0) clearSelection();
    }

    public int getMode() {
        return mode;
    }

    public int getSelectedItemCount() {
        return selected.size();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected);
        Collections.sort(positions);
        return positions;
    }

    /** Filtering is not part of this stand-in: the setting is only kept. */
    public FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notifyMove) {
        this.notifyMoveOfFilteredItems = notifyMove;
        return this;
    }

    public boolean areHeadersShown() {
        return headersShown;
    }

    /**
     * Only updateDataSet reads this flag, so items given to the constructor get no headers, unlike
     * the library, which shows them from the start.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        headersShown = displayHeaders;
        return this;
    }

    public interface OnItemClickListener {
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnUpdateListener {
        void onUpdateEmptyView(int size);
    }
}
