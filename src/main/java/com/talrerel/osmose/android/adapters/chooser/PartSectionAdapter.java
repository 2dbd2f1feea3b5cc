/*
 * Same row setup as PartCategoryAdapter, but each Item wraps a ChooserSection. Binding unwraps the
 * section with getContent before calling bindCategory, so a section row looks like a category row.
 * Holders are CategoryViewHolders built with the adapter's horizontal flag. There is no newItem
 * factory here.
 */
package com.talrerel.osmose.android.adapters.chooser;

import android.support.v4.app.Fragment;
import android.view.View;

import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.chooser.PartChooserService;

import java.util.List;
import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Chooser adapter whose rows are the sections of a part chooser, each shown with its category's
 * name and photo.
 */
public final class PartSectionAdapter extends BasePartChooserAdapter<PartChooserService.ChooserSection> {

  public PartSectionAdapter(Fragment fragment, boolean horizontal) {
    super(fragment, horizontal);
  }

  // Rows are bound by their items (bindViewHolderInternal); nothing calls these.
  @Override
  public void bindItem(Object item) {
  }

  @Override
  public void bindHeaderItem(Object item) {
  }

  /** A section row; the header argument is unused (category rows have no header). */
  public final class Item extends PartChooserCategoryItem<CategoryViewHolder> {

    public Item(PartChooserService.ChooserSection section, RecyclerItem header) {
      super(section);
    }

    public Item(boolean expandable, int initialBackgroundColor, RecyclerItem header) {
      super(expandable, initialBackgroundColor);
    }

    @Override
    public void bindViewHolderInternal(FlexibleAdapter adapter, CategoryViewHolder holder, int position, List payloads) {
      // getContent gives bindCategory its category; nothing of the section beyond it is shown.
      bindCategory(holder, content().getContent());
    }

    @Override
    public CategoryViewHolder createEmptyViewHolderInternal(FlexibleAdapter adapter, View v) {
      // The empty and the normal holder are built the same way, so binding never needs a cast.
      return new CategoryViewHolder(v, adapter, horizontal);
    }

    @Override
    public CategoryViewHolder createViewHolderInternal(FlexibleAdapter adapter, View v) {
      return new CategoryViewHolder(v, adapter, horizontal);
    }
  }
}
