/*
 * Lists the accessories with each item placed under the header of its section. Headers are not
 * turned into rows of their own; each becomes the header the following items are placed under.
 * EMPTY entries are dropped.
 */
package com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.chooser.PartChooserAdapter;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * The accessories page: the items under the header of their section.
 */
public final class ItemsWithSectionsFragment extends ItemsFragment {

  public static ItemsWithSectionsFragment newInstance(final ContentKey navigationItem) {
    return withArguments(
        new ItemsWithSectionsFragment(), ActivityType.ControllerType.CHOOSER_ACCESSORIES, navigationItem);
  }

  @Override
  protected int getColumnCount() {
    return getResources().getInteger(R.integer.part_chooser_accessories_recyclers_columns);
  }

  @Override
  protected List<RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder>> buildItems(
      final List<? extends PartChooserItem> items) {
    final List<RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder>> adapterItems = new ArrayList<>();
    // The latest header seen is carried forward. Example: [h1, a, b, h2, c] puts a and b under h1
    // and c under h2, and items before any header get none.
    Optional<PartChooserAdapter.PartChooserHeaderItem> header = Optional.absent();
    for (final PartChooserItem item : items) {
      if (item.type() == PartChooserItem.PartChooserItemType.HEADER) {
        header = Optional.of(adapter.createHeaderItem(item));
      } else if (item.type() != PartChooserItem.PartChooserItemType.EMPTY) {
        adapterItems.add(adapter.createContentItem(item, header));
      }
    }
    return adapterItems;
  }
}
