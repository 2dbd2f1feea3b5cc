/*
 * Flat FlexibleAdapter item that acts as a header, a footer or a content item, depending on the
 * constructor used. Headers and footers share two fixed layouts and are bound only by setting
 * their height. Content items delegate layout, view holder creation and binding to the abstract
 * *Internal methods. Ordering puts headers first and footers last, with content sorted by
 * RAW.compareTo. equals and hashCode cover type, content and height.
 */
package com.talrerel.osmose.android.util.recycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.util.CommonUtils;

import java.util.List;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Item containing either content or a Header or Footer.
 * Headers and footers always use the layouts {@code utils_list_header} and
 * {@code utils_list_footer}; their height is set in the {@code bind} method.
 *
 * @param <RAW> must implement {@code compareTo()}
 * @param <VH>  view holder type
 */
public abstract class SpecialItem<RAW extends Comparable<RAW>, VH extends FlexibleViewHolder>
        extends
        AbstractFlexibleItem<VH>
        implements
        RecyclerItem<RAW, VH> {

    private final ItemType type;
    /**
     * Row height in pixels for headers and footers, and 0 for content items.
     */
    private final int specialItemHeight;
    private final RAW content;

    /**
     * Builds a header when isFooter is false. Either way, content() returns null for these items.
     */
    public SpecialItem(final boolean isFooter, final int specialItemHeight) {
        this(isFooter ? ItemType.FOOTER : ItemType.HEADER, null, specialItemHeight);
    }

    protected SpecialItem(final RAW content) {
        this(ItemType.OTHER, content, 0);
    }

    private SpecialItem(
            final ItemType type,
            final RAW content,
            final int specialItemHeight) {
        this.type = type;
        this.content = content;
        this.specialItemHeight = specialItemHeight;
        // Every instance, whatever its type, is locked against drag and swipe in the adapter.
        setDraggable(false);
        setSwipeable(false);
    }

    @Override
    public final RAW content() {
        return content;
    }

    @Override
    public ItemType type() {
        return type;
    }

    @Override
    public final int getLayoutRes() {
        switch (type) {
            case FOOTER:
                return R.layout.utils_list_footer;
            case HEADER:
                return R.layout.utils_list_header;
            default:
                return getLayoutResInternal();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            final SpecialItem other = (SpecialItem) obj;
            // Unlike BaseRecyclerItem, height takes part in equality, so two headers of different
            // heights differ. Any non-SpecialItem fails the cast and yields false.
            return CommonUtils.objectsEqual(type, other.type)
                    && CommonUtils.objectsEqual(content, other.content)
                    && CommonUtils.objectsEqual(specialItemHeight, other.specialItemHeight);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal items get equal hashes.
        int value = 0;
        value = CommonUtils.combineHash(value, type);
        value = CommonUtils.combineHash(value, content);
        value = CommonUtils.combineHash(value, specialItemHeight);
        return value;
    }

    @Override
    public VH createViewHolder(final View view, final FlexibleAdapter adapter) {
        switch (type) {
            case FOOTER:
            case HEADER:
                return createEmptyViewHolderInternal(adapter, view);
            default:
                return createViewHolderInternal(adapter, view);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindViewHolder(
            final FlexibleAdapter adapter,
            final VH holder,
            final int position,
            final List payloads) {
        final FlexibleViewHolder itemHolder = (FlexibleViewHolder) holder;

        switch (type) {
            case FOOTER:
            case HEADER:
                // The inflated params keep everything but the height and are set back, so the new
                // height is laid out.
                final ViewGroup.LayoutParams layoutParams = itemHolder.itemView.getLayoutParams();
                layoutParams.height = specialItemHeight;
                itemHolder.itemView.setLayoutParams(layoutParams);
                break;
            default:
                bindViewHolderInternal(adapter, (VH) itemHolder, position, payloads);
                break;
        }
    }

    public abstract int getLayoutResInternal();

    public abstract void bindViewHolderInternal(
            FlexibleAdapter adapter,
            VH holder,
            int position,
            List payloads);

    public abstract VH createEmptyViewHolderInternal(FlexibleAdapter adapter, View v);

    public abstract VH createViewHolderInternal(FlexibleAdapter adapter, View v);

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(final RecyclerItem<RAW, VH> obj) {
        final RecyclerItem<RAW, VH> other = obj;
        // Example: FOOTER against OTHER returns 1, and OTHER against HEADER returns 1, so content
        // lands between them. Equal special types return 0, and content pairs use RAW.compareTo.
        if (type == other.type()) {
            if (type == ItemType.OTHER) {
                return content.compareTo(other.content());
            }
            return 0;
        }
        if (type == ItemType.HEADER) {
            return -1;
        }
        if (type == ItemType.FOOTER) {
            return 1;
        }
        if (other.type() == ItemType.HEADER) {
            return 1;
        }
        if (other.type() == ItemType.FOOTER) {
            return -1;
        }
        return 0;
    }

}
