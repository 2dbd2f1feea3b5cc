/*
 * Category chooser with multiple selection, built on a PartCategoryAdapter. onCreate wraps the
 * adapter made by the parent's onCreate in a RecyclerActionMode set to multiple selection.
 * buildSelectionUpdater lists the subcategories of the given category as items, and the consumer
 * it returns sets the scale type from that category. reloadItems clears the selection on the UI
 * thread, then selects each category rebuilt from the given catalog items.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.base.selection;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.furniture.chooser.base.RecyclerChooserFragment;
import com.talrerel.osmose.android.adapters.chooser.BasePartChooserAdapter;
import com.talrerel.osmose.android.adapters.chooser.PartCategoryAdapter;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.util.recycler.RecyclerActionMode;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.function.Consumer;

import java.util.List;

public abstract class MultipleSelectionChooserFragment extends RecyclerChooserFragment {
    /**
     * Selection helper over the same adapter, used only by reloadItems to clear and reselect
     * categories.
     */
    private RecyclerActionMode<RecyclerItem<PartChooserService.PartChooserCategory, ? extends eu.davidea.viewholders.FlexibleViewHolder>> selectionRecycler;

    public MultipleSelectionChooserFragment(final ActivityType.ControllerType type) {
        super(type);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, because that is where this.adapter is assigned.
        this.selectionRecycler = new RecyclerActionMode<>(this.adapter, RecyclerActionMode.SelectionMode.MULTIPLE_SELECTION);
    }

    @Override
    protected final Consumer<Optional<Integer>> buildSelectionUpdater(final List items, final Optional category) {
        // When views are not ready this returns a no-op consumer. The returned consumer checks
        // readiness again before it touches the adapter.
        if (!this.views.ready) {
            return selectedItem -> {
            };
        }
        // Items are built now and pushed to the adapter once the selected position is known
        final List adapterItems = Lists.newArrayList();
        // Without a category the list stays empty, so no selection item is added and the adapter
        // receives an empty list.
        if (category.isPresent()) {
            for (final PartChooserService.PartChooserCategory subCategory : ((PartChooserService.PartChooserCategory) category.get()).getSubCategories()) {
                adapterItems.add(((PartCategoryAdapter) this.adapter).newItem(subCategory));
            }
        }
        return selectedItem -> {
            if (this.views.ready) {
                if (selectedItem.isPresent() && !adapterItems.isEmpty()) {
                    // For example, subcategories A, B and C with selected position 2 give A, B, C
                    // and a selection item for position 2.
                    adapterItems.add(((PartCategoryAdapter) this.adapter).new Item(true, (int) selectedItem.get(), null));
                }
                // Without a category, the scale type is not changed and the adapter keeps its
                // previous one.
                if (category.isPresent()) {
                    ((PartCategoryAdapter) this.adapter).scaleType = ((PartChooserService.PartChooserCategory) category.get()).photoStyleFor(this.getChooserContext().currentConfiguration());
                }
                ((PartCategoryAdapter) this.adapter).setItems(adapterItems);
            }
        };
    }

    @Override public final void reloadItems(final List catalogCategories) {
        if (!this.views.ready) {
            return;
        }
        // Posted to the recycler view so that clearing and reselecting happen on the UI thread.
        this.views.recyclerView.post(() -> {
            this.selectionRecycler.clearSelection();
            // Categories are rebuilt only when the navigation item has a category. The section
            // passed to buildCategories comes from the same navigation item.
            if (this.navigationItem.category.isPresent()) {
                for (final PartChooserService.PartChooserCategory category : ConfiguratorController.getPriceService()
                        .getChooserService()
                        .buildCategories(Optional.of((List<PartChooserItem>) catalogCategories), this.navigationItem.section.get())) {
                    // Each rebuilt category is wrapped as a new adapter item, and the helper
                    // selects it only if it allows that.
                    this.selectionRecycler.selectIfAllowed(((PartCategoryAdapter) this.adapter).newItem(category));
                }
            }
        });
    }

    @Override public BasePartChooserAdapter createAdapter(final Configuration configuration, final boolean horizontal) {
        // Returns the PartCategoryAdapter that the casts in this class rely on.
        return new PartCategoryAdapter(this, horizontal);
    }
}
