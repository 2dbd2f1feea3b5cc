/*
 * Lists part chooser categories through the shared chooser adapter. newItem wraps each category in
 * an Item. The Item's holders are CategoryViewHolders built with the adapter's horizontal flag,
 * and binding passes the category to the base class's bindCategory. The base adapter's bindItem
 * hooks do nothing here, because each Item binds itself.
 */
package com.talrerel.osmose.android.adapters.chooser;

import android.support.v4.app.Fragment;
import android.view.View;

import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.chooser.PartChooserService;

import java.util.List;
import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Chooser adapter whose rows are part categories (several can be selected), each shown with its
 * name and photo.
 */
public final class PartCategoryAdapter extends BasePartChooserAdapter<PartChooserService.PartChooserCategory> {

  public PartCategoryAdapter(Fragment fragment, boolean horizontal) {
    super(fragment, horizontal);
  }

  // Rows are bound by their items (bindViewHolderInternal); nothing calls these.
  @Override
  public void bindItem(Object item) {
  }

  @Override
  public void bindHeaderItem(Object item) {
  }

  public RecyclerItem<PartChooserService.PartChooserCategory, ? extends eu.davidea.viewholders.FlexibleViewHolder> newItem(PartChooserService.PartChooserCategory category) {
    // Always builds a category item with a null header.
    return new Item(category, null);
  }

  /** A category row; the header argument is unused (category rows have no header). */
  public final class Item extends PartChooserCategoryItem<CategoryViewHolder> {

    public Item(PartChooserService.PartChooserCategory category, RecyclerItem header) {
      super(category);
    }

    /**
     * Takes no category and passes the flag and colour straight to the base constructor. As in the
     * other constructor, the header is ignored.
     */
    public Item(boolean expandable, int initialBackgroundColor, RecyclerItem header) {
      super(expandable, initialBackgroundColor);
    }

    @Override
    public void bindViewHolderInternal(FlexibleAdapter adapter, CategoryViewHolder holder, int position, List payloads) {
      // Passes the category itself. PartSectionAdapter instead passes the category taken out of
      // its section.
      bindCategory(holder, content());
    }

    @Override
    public CategoryViewHolder createEmptyViewHolderInternal(FlexibleAdapter adapter, View v) {
      // The empty and the normal holder are the same type, so binding never needs a cast.
      return new CategoryViewHolder(v, adapter, horizontal);
    }

    @Override
    public CategoryViewHolder createViewHolderInternal(FlexibleAdapter adapter, View v) {
      return new CategoryViewHolder(v, adapter, horizontal);
    }
  }
}
