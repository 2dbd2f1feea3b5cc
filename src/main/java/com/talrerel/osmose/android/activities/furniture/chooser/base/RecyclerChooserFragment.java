/*
 * Shows chooser parts in a RecyclerView through an adapter of type T that each subclass supplies.
 * onCreate creates the adapter from the current configuration and the orientation. setupRecycler
 * attaches the adapter to the configurator and configures the recycler, and onDestroyView detaches
 * it again, so onCreate must run before setupRecycler. The refresh and clear callbacks post their
 * adapter work to the UI thread and do nothing while the adapter is still null.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.base;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.furniture.chooser.parts.types.base.BaseChooserFragment;
import com.talrerel.osmose.android.adapters.chooser.BasePartChooserAdapter;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.Collections;

public abstract class RecyclerChooserFragment<T extends BasePartChooserAdapter> extends BaseChooserFragment {
    /**
     * Assigned in onCreate by createAdapter and null before then, which is why the refresh and
     * clear callbacks check it.
     */
    protected T adapter;

    public RecyclerChooserFragment(final ActivityType.ControllerType type) {
        super(type);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses pick the adapter class; it receives the current configuration and whether the
        // layout is horizontal.
        this.adapter = this.createAdapter(this.getChooserContext().currentConfiguration(), this.isHorizontal());
    }

    public abstract T createAdapter(final Configuration configuration, final boolean horizontal);

    @Override
    protected final SelectableAdapter getRecyclerAdapter() {
        return this.adapter;
    }

    @Override
    protected final void setupRecycler() {
        this.adapter.attach(this.configurator);
        // A horizontal layout gets a span count of 1 and a vertical layout gets 2 columns.
        final int columns = this.isHorizontal() ? 1 : 2;
        // Orientation: 0 when horizontal, 1 when vertical
        final RecyclerBuilder adapterBuilder = RecyclerBuilder
                .create(this.views.recyclerView, this.adapter, 1 ^ (this.isHorizontal() ? 1 : 0))
                .setSpanCount(columns).addSpacer(this.getResources().getDimensionPixelOffset(R.dimen.furniture_part_recyclers_item_margins));
        // The empty view and this fragment as state listener are set on the builder before
        // buildRecycler uses it.
        adapterBuilder.placeholderView = this.views.emptyView;
        adapterBuilder.stateListener = this;
        this.buildRecycler(adapterBuilder);
    }

    @Override public void onDestroyView() {
        // Undoes the attach made in setupRecycler before the base class tears down its views.
        this.adapter.detach(this.configurator);
        super.onDestroyView();
    }

    @Override public final void onDataRefreshed() {
        // getActivity() must be non-null when this runs, because the work is posted through the
        // activity's runOnUiThread.
        this.getActivity().runOnUiThread(() -> {
            if (adapter != null) {
                this.adapter.selectAll();
            }
        });
    }

    @Override public final void onDataCleared() {
        this.getActivity().runOnUiThread(() -> {
            if (adapter != null) {
                // Setting an empty list removes every item currently held by the adapter.
                this.adapter.setItems(Collections.emptyList());
            }
        });
    }
}
