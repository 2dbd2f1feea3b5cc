/*
 * Base for sectionable FlexibleAdapter items that act as a header, a footer or a content item,
 * depending on the constructor. Headers and footers share fixed layouts and empty view holders,
 * and their bind step only sets the height. Content items route layout, holder creation and
 * binding to the abstract *Internal methods. Sorting puts headers first, content by RAW.compareTo,
 * and footers last. Equality uses type and content.
 */
package com.talrerel.osmose.android.util.recycler.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.util.CommonUtils;

import eu.davidea.flexibleadapter.items.IHeader;

import java.util.List;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Item containing either content or a Header or Footer.
 *
 * @param <RAW> must implement {@code compareTo()}
 * @param <VH>  view holder type
 */
public abstract class BaseRecyclerItem<RAW extends Comparable<RAW>, VH extends FlexibleViewHolder, H extends IHeader>
        extends
        AbstractSectionableItem<VH, H>
        implements
        RecyclerItem<RAW, VH> {

    private final ItemType type;
    /**
     * Height applied to header and footer views on bind. Content items pass 0 and never use it.
     */
    private final int specialItemHeight;
    protected RAW content;

    /**
     * Header or footer constructor with no content and no section header, so content() returns
     * null.
     */
    public BaseRecyclerItem(final boolean isFooter, final int specialItemHeight) {
        this(isFooter ? ItemType.FOOTER : ItemType.HEADER, null, null, specialItemHeight);
    }

    /**
     * Content constructor. morph becomes the section header passed to AbstractSectionableItem.
     */
    protected BaseRecyclerItem(final RAW content, final H morph) {
        this(ItemType.OTHER, content, morph, 0);
    }

    private BaseRecyclerItem(
            final ItemType type,
            final RAW content,
            final H morph,
            final int specialItemHeight) {
        super(morph);
        this.type = type;
        this.specialItemHeight = specialItemHeight;

        this.content = content;
    }

    @Override
    public RAW content() {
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
    public final VH createViewHolder(
            final View view,
            final FlexibleAdapter adapter) {
        // Headers and footers get the subclass's empty holder, since their layouts carry no
        // content.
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
    public final void bindViewHolder(
            final FlexibleAdapter adapter,
            final FlexibleViewHolder holder,
            final int position,
            final List payloads) {
        switch (type) {
            case FOOTER:
            case HEADER:
                // The inflated params are edited in place and set back, so the new height is laid
                // out. Headers and footers get no other binding.
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = specialItemHeight;
                holder.itemView.setLayoutParams(layoutParams);
                break;
            default:
                bindViewHolderInternal(adapter, (VH) holder, position, payloads);
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // Any BaseRecyclerItem with the same type and content is equal, matching hashCode. The
            // section header and height are not compared. A non-BaseRecyclerItem fails the cast
            // and yields false.
            final BaseRecyclerItem other = (BaseRecyclerItem) obj;
            return CommonUtils.objectsEqual(type, other.type)
                    && CommonUtils.objectsEqual(content, other.content);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int value = 0;
        value = CommonUtils.combineHash(value, type);
        value = CommonUtils.combineHash(value, content);
        return value;
    }

    public abstract int getLayoutResInternal();

    public abstract void bindViewHolderInternal(
            FlexibleAdapter adapter,
            VH holder,
            int position,
            List payloads);

    public abstract VH createEmptyViewHolderInternal(FlexibleAdapter adapter, View view);

    public abstract VH createViewHolderInternal(FlexibleAdapter adapter, View view);

    @Override
    public int compareTo(final RecyclerItem<RAW, VH> other) {
        // Example: HEADER against OTHER gives -1, and OTHER against FOOTER gives -1, so headers
        // lead and footers trail. Two headers or two footers give 0, and two content items defer
        // to RAW.compareTo.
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
