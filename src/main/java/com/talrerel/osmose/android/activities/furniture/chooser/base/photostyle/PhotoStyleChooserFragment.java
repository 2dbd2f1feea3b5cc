/*
 * Shows chooser sections through a PartSectionAdapter. reloadItems asks the chooser service to
 * fill the sections for the current configuration and the chooser's state options.
 * buildSelectionUpdater turns the sections into adapter items and returns a consumer that, once it
 * receives the selected position, appends a selection item, sets the adapter's scale type from the
 * subclass's photo style and pushes the items. Subclasses supply only the photo style and their
 * messages.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.base.photostyle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.furniture.chooser.base.RecyclerChooserFragment;
import com.talrerel.osmose.android.adapters.chooser.BasePartChooserAdapter;
import com.talrerel.osmose.android.adapters.chooser.PartSectionAdapter;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.function.Consumer;

import java.util.List;

public abstract class PhotoStyleChooserFragment extends RecyclerChooserFragment {
    public PhotoStyleChooserFragment(final ActivityType.ControllerType type) {
        super(type);
    }

    @Override
    protected final Consumer<Optional<Integer>> buildSelectionUpdater(final List sections, final Optional selectedPosition) {
        // When views are not ready this returns a no-op consumer. The returned consumer checks
        // readiness again, because the views can go away before it is called.
        if (!this.views.ready) {
            return selectedItem -> {
            };
        }
        // Items are built now and pushed to the adapter once the selected position is known
        final List adapterItems = Lists.newArrayList();
        for (final PartChooserService.ChooserSection section : (List<PartChooserService.ChooserSection>) sections) {
            // The cast holds because createAdapter here returns a PartSectionAdapter.
            adapterItems.add(((PartSectionAdapter) this.adapter).new Item(section, null));
        }
        return selectedItem -> {
            if (this.views.ready) {
                // For example, three sections with selected position 1 give four items, the last
                // one marking position 1. With no sections, no selection item is added.
                if (selectedItem.isPresent() && !adapterItems.isEmpty()) {
                    adapterItems.add(((PartSectionAdapter) this.adapter).new Item(true, (int) selectedItem.get(), null));
                }
                ((PartSectionAdapter) this.adapter).scaleType = this.photoStyleFor(this.getChooserContext().currentConfiguration().furniture().catalog());
                ((PartSectionAdapter) this.adapter).setItems(adapterItems);
            }
        };
    }

    @Override public final void reloadItems(final List sections) {
        // The given list is filled in place by the chooser service, using the options from the
        // chooser's current state.
        ConfiguratorController.getPriceService().getChooserService().fillSections(this.getChooserContext().currentConfiguration(), sections, this.chooser.getState().options);
    }

    @Override public BasePartChooserAdapter createAdapter(final Configuration configuration, final boolean horizontal) {
        // Returns the PartSectionAdapter that the casts in buildSelectionUpdater rely on.
        return new PartSectionAdapter(this, horizontal);
    }

    protected abstract PhotoStyle photoStyleFor(final Catalog catalog);
}
