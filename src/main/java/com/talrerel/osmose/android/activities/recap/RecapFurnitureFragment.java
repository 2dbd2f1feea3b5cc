/*
 * Shows the cart lines of one saved configuration, read from the fragment arguments, in a vertical
 * recycler. onAttach resolves the RecapController for targetedController and calls its
 * clearListener. onCreate builds a RecapAdapter with the configuration's furniture and that
 * furniture's category. onStart fills the adapter from CartItem.buildClassicCart with the
 * controller's project, and does nothing when the configuration has no furniture. onDismissed
 * reloads the configuration into the current options, selects all items and notifies the
 * controller's listeners. onConfigurationReady opens the catalog for the configuration's
 * furniture.
 */
package com.talrerel.osmose.android.activities.recap;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.RecapAdapter;
import com.talrerel.osmose.android.navigation.CartItem;
import com.talrerel.osmose.android.e.listeners.ConfigurationReadyListener;
import com.talrerel.osmose.android.presentation.partchooser.RecapController;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.List;

/**
 * BaseFragment to handle Recap item display information and event
 */
public final class RecapFurnitureFragment extends BaseFragment implements ConfigurationReadyListener {

    private Configuration configuration;
    private RecapAdapter adapter;
    private RecapController recapController;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        recapController = (RecapController) controller.getController(targetedController);
        if (recapController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement RecapController");
        }
        recapController.clearListener();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration must be present under this key, since it is dereferenced on the next
        // lines.
        configuration = (Configuration) getArguments().getSerializable("tool_recap_item_configuration_key");

        // The furniture, when present, is passed into the categories lookup by id.
        final Furniture configuredFurniture = configuration.furniture();
        // With no furniture, both the furniture and the category passed to the adapter are null.
        adapter = new RecapAdapter(
            RecapFurnitureFragment.this,
            RecapFurnitureFragment.this,
            configuredFurniture,
            configuredFurniture == null ? null : DataLayer
                .categories()
                .categoryOf(configuredFurniture.id())
        );
    }

    @Override
    public void onDetach() {
        recapController = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A configuration without furniture has no cart to build, so the adapter stays as it is.
        if (configuration.furniture() == null) return;

        // Read before setItems: rows already present mean this is a refresh, so they are re-bound
        // after the new items are set.
        final boolean updateAdapter = adapter.getItemCount() > 0;

        final List<RecapAdapter.RecapItem> recapItems = Lists.newArrayList();
        // Creates one adapter item per cart line built from this configuration and the
        // controller's current project.
        for (final CartItem cartItem : CartItem.buildClassicCart(configuration, recapController.getProject())) {
            recapItems.add(adapter.new RecapItem(cartItem));
        }
        adapter.setItems(recapItems);

        if (updateAdapter) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState
    ) {
        // Inflate and load
        final View view = inflater.inflate(R.layout.basic_recycler, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        final RecyclerBuilder recyclerItem = RecyclerBuilder.createLinear(recyclerView, adapter, OrientationHelper.VERTICAL);
        registerRecyclerItem(recyclerItem);
        return view;
    }

    @Override
    public void onDismissed() {
        // First, update current configuration.
        if (recapController != null && adapter != null) {
            // The configuration is loaded into the current options first, then every item is
            // selected, and only then are the controller's listeners told.
            DataLayer.currentOptions().loadConfiguration(configuration);
            adapter.selectAll();
            recapController.notifyListeners();
        }
    }

    @Override
    public void onConfigurationReady(final Configuration configuration) {
        // Opens the catalog on the ready configuration's furniture, passing an absent Optional as
        // the last argument.
        CatalogActivity.startForFurniture(getActivity(), configuration.furniture(), Optional.absent());
    }
}
