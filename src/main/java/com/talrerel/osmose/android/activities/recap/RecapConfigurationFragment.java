/*
 * Lists the configurations in a RecapController's selection, each with its checked state, in a
 * vertical recycler that stacks its items from the bottom. onAttach resolves the controller named
 * by targetedController and calls its clearListener. onCreate builds a ConfigurationAdapter that
 * reports item taps and check changes back to this fragment. The fragment forwards these to the
 * controller as focusConfiguration and setSelected. onDataChanged rebuilds the items from
 * getSelection, and onStart calls it each time the page shows.
 */
package com.talrerel.osmose.android.activities.recap;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.ConfigurationAdapter;
import com.talrerel.osmose.android.e.listeners.ConfigurationListener;
import com.talrerel.osmose.android.e.listeners.ConfigurationToggleListener;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.RecapController;
import com.talrerel.osmose.android.sealy.R;
import android.support.v7.widget.LinearLayoutManager;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;
import java.util.Map;

/**
 * BaseFragment to show all configurations saved.
 */
public final class RecapConfigurationFragment extends BaseFragment implements ConfigurationToggleListener, ConfigurationListener {

    private RecapController recapController;
    private ConfigurationAdapter adapter;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The controller comes from targetedController; a missing one is reported as a
        // ClassCastException that names the host activity.
        recapController = (RecapController) controller.getController(targetedController);
        if (recapController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement RecapController");
        }
        // Calls clearListener on every attach; this fragment does not register itself as a
        // listener here.
        recapController.clearListener();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The third argument is false only when the targeted controller is RECAP_PROJECT.
        adapter = new ConfigurationAdapter(
            RecapConfigurationFragment.this,
            PhotoStyle.CENTER_CROP,
            !targetedController.equals(ActivityType.ControllerType.RECAP_PROJECT)
        );
        // The fragment is registered in both listener lists, so a tap reaches
        // onConfigurationSelected and a check change reaches onConfigurationToggled.
        adapter.configurationListeners.add(RecapConfigurationFragment.this);
        adapter.checkedListeners.add(RecapConfigurationFragment.this);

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

        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), OrientationHelper.VERTICAL, false);
        // Stacking from the end fills the list from the bottom of the view instead of the top.
        layoutManager.setStackFromEnd(true);
        final RecyclerBuilder recyclerItem = RecyclerBuilder.create(layoutManager, recyclerView, adapter);
        registerRecyclerItem(recyclerItem);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        onDataChanged();
    }

    @Override
    public void onDataChanged(final Scene3dView.Destination... destinations) {
        super.onDataChanged(destinations);
        if (BaseActivity.containsDestination(null, destinations)) {
            // Creates one item per selection entry: the key is the configuration and the value is
            // its checked state, in the map's iteration order. The capacity matches the selection
            // size.
            final List<ConfigurationAdapter.ConfigurationItem> configurationItems = Lists.newArrayListWithCapacity(recapController.getSelection().size());
            for (final Map.Entry<Configuration, Boolean> configurationState : recapController.getSelection().entrySet()) {
                configurationItems.add(adapter.new ConfigurationItem(configurationState.getKey(), configurationState.getValue()));
            }
            adapter.setItems(configurationItems);
        }
    }

    @Override
    public void onDetach() {
        // Dropped on detach and resolved again on the next attach.
        recapController = null;
        super.onDetach();
    }

    @Override
    public void onConfigurationSelected(final Configuration configuration) {
        recapController.focusConfiguration(configuration);
    }

    @Override
    public void onConfigurationToggled(
        final Configuration configuration, final boolean showAllCart
    ) {
        // Passes the configuration and flag through unchanged; the controller updates the
        // selection state itself.
        recapController.setSelected(configuration, showAllCart);
    }
}
