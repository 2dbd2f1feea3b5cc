// Stand-in for FlexibleAdapter 5.0's AbstractExpandableHeaderItem (eu.davidea:flexible-adapter): a header holding sub items.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExpandableHeaderItem<VH extends ExpandableViewHolder, S extends ISectionable> extends AbstractFlexibleItem<VH> implements IHeader<VH> {
    /**
     * Starts false here because this stub has no constructor, unlike FlexibleAdapter, whose
     * expandable header starts expanded.
     */
    protected boolean mExpanded;
    protected List<S> mSubItems;

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public final List<S> getSubItems() {
        return mSubItems;
    }

    public int getSubItemsCount() {
        return mSubItems == null ? 0 : mSubItems.size();
    }

    public AbstractExpandableHeaderItem addSubItem(S subItem) {
        if (mSubItems == null) mSubItems = new ArrayList<>();
        mSubItems.add(subItem);
        return this;
    }
}
