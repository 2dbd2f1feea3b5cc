// Stand-in for FlexibleAdapter 5.0's AbstractFlexibleItem (eu.davidea:flexible-adapter): item flags the app sets.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    protected boolean mEnabled = true;
    protected boolean mSelectable = true;
    protected boolean mDraggable;
    protected boolean mSwipeable;

    @Override
    public abstract boolean equals(Object o);

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    /**
     * The drag and swipe flags are only stored here; the library uses them to let the item be
     * dragged or swiped.
     */
    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }
}
