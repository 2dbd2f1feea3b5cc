package com.talrerel.osmose.android.util.recycler.adapter;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Item of a recycler list.
 *
 * @param <RAW> must implement {@code compareTo()}
 * @param <VH>  view holder type
 */
public interface RecyclerItem<RAW extends Comparable<RAW>, VH extends FlexibleViewHolder>
        extends IFlexible<VH>, Comparable<RecyclerItem<RAW, VH>> {

    /**
     * @return the main content of this item.
     */
    RAW content();

    /**
     * @return the {@link ItemType} of this item, that determines its location in the list.
     */
    ItemType type();

    /**
     * The declaration order here does not set the sort order. compareTo in the item classes places
     * HEADER first and FOOTER last explicitly.
     */
    enum ItemType {
        /** Footer itemView, always last in the list. */
        FOOTER,

        /** Header itemView, always first in the list. */
        HEADER,

        /** ItemView associated with content. */
        OTHER
    }
}
