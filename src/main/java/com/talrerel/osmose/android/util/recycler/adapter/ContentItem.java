package com.talrerel.osmose.android.util.recycler.adapter;

import com.talrerel.osmose.core.util.CommonUtils;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * Item ordered and compared by its content.
 *
 * @param <RAW> must implement {@code compareTo()}
 * @param <VH>  view holder type
 */
public abstract class ContentItem<RAW extends Comparable<RAW>, VH extends ExpandableViewHolder, S extends BaseRecyclerItem>
        extends
        AbstractExpandableHeaderItem
        implements
        RecyclerItem {
    private final RAW content;

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(final Object obj) {
        // A header sorts before and a footer after this item, as in SpecialItem, so their null
        // content never reaches content.compareTo. ItemType's declaration order is not the sort
        // order.
        final RecyclerItem<RAW, VH> other = (RecyclerItem<RAW, VH>) obj;
        if (other.type() == ItemType.HEADER) {
            return 1;
        }
        if (other.type() == ItemType.FOOTER) {
            return -1;
        }
        return content.compareTo(other.content());
    }

    protected ContentItem(final RAW content) {
        this.content = content;
    }

    @Override
    public final RAW content() {
        return content;
    }

    @Override
    public ItemType type() {
        return ItemType.OTHER;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // Equality is decided by content alone, and any failure, such as a bad cast, counts as
            // not equal.
            final ContentItem that = (ContentItem) obj;
            return CommonUtils.objectsEqual(content, that.content);
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // content must be non-null, or hashing throws a NullPointerException.
        return content.hashCode();
    }
}
