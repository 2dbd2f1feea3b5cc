/*
 * Section header item for FlexibleAdapter whose identity is its content. It always reports type
 * OTHER, sorts only by RAW.compareTo against the other item's content, and hashes by that content.
 */
package com.talrerel.osmose.android.util.recycler.adapter;

import com.talrerel.osmose.core.util.CommonUtils;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Item ordered and compared by its content.
 *
 * @param <RAW> must implement {@code compareTo()}
 * @param <VH>  view holder type
 */
public abstract class ValueItem<RAW extends Comparable<RAW>, VH extends FlexibleViewHolder>
        extends
        AbstractHeaderItem
        implements
        RecyclerItem {
    private final RAW content;

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(final Object obj) {
        // The other item's type is not consulted, so order depends on content alone.
        final RecyclerItem<RAW, VH> other = (RecyclerItem<RAW, VH>) obj;
        return content.compareTo(other.content());
    }

    protected ValueItem(final RAW content) {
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
            // Equality reaches across classes: any RecyclerItem of type OTHER with equal content
            // counts as equal, not just another ValueItem.
            if (!(obj instanceof RecyclerItem)) {
                return false;
            }
            final RecyclerItem<RAW, VH> that = (RecyclerItem<RAW, VH>) obj;
            return CommonUtils.objectsEqual(type(), that.type())
                    && CommonUtils.objectsEqual(content, that.content());
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }
}
