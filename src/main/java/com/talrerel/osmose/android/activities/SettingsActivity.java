/*
 * Shows the settings list on a screen whose controllers are the base projects plus the settings
 * controller. The activity adds that controller and puts the fragment in the content container
 * once. The fragment then drives the controller: it listens, resets its state, loads it and, when
 * the intent carries a section, selects it. The fragment redraws the list when the controller
 * announces new items.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.SettingsAdapter;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.forms.items.FormItem;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.SettingsContract;
import com.talrerel.osmose.android.presentation.partchooser.SettingsContract.SettingsSection;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.view.NavigationItem.NavigationType;
import com.talrerel.osmose.core.analytics.Scene3dView.Destination;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: the settings controller builds the form items, the settings fragment lists
 * them. An optional section to open first comes with the intent.
 */
public class SettingsActivity extends BaseActivity {

  /**
   * Intent extra holding the section to open.
   */
  private static final String SECTION_KEY = "SettingsSectionKey";

  public static Intent createIntent(final Activity activity) {
    return new Intent(activity, SettingsActivity.class);
  }

  /**
   * With an absent section, the intent carries no extra and the list starts at its top.
   */
  public static void start(final Activity activity, final Optional<SettingsSection> section) {
    final Intent intent = createIntent(activity);
    if (section.isPresent()) {
      intent.putExtra(SECTION_KEY, section.get());
    }
    activity.startActivity(intent);
  }

  @Override
  protected final List<ControllerType> getSectionTypes() {
    // Appended after the base list, so the projects controller comes first in every lifecycle
    // call.
    final List<ControllerType> sectionTypes = super.getSectionTypes();
    sectionTypes.add(ControllerType.SETTINGS_IN_ACTIVITY);
    return sectionTypes;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.title_activity_settings);
    setNavigationMode(NavigationMode.BACK);
    // After a recreation, the fragment manager has already restored the fragment under this tag,
    // so it is not added twice.
    if (getSupportFragmentManager().findFragmentByTag("settings_fragment_tag") == null) {
      showFragment(new SettingsFragment(), "settings_fragment_tag");
    }
  }

  @Override
  protected void onStart() {
    // Set before super.onStart, so the selection buildDrawer posts there already highlights
    // Settings, and a click on that entry keeps this screen.
    selectNavigationItem(NavigationItem.forType(NavigationType.SETTINGS));
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.SETTINGS);
  }

  /** Lists the settings controller's form items and follows its changes. */
  public static final class SettingsFragment extends BaseFragment
      implements SettingsContract.SettingsListener {

    private SettingsContract settings;
    private SettingsAdapter adapter;
    private RecyclerView recycler;

    @Override
    public void onAttach(final Context context) {
      super.onAttach(context);
      // The settings controller of this activity is looked up by type, unless the fragment was
      // aimed at another controller type.
      settings = (SettingsContract) controller.getController(targetedController == null ? ControllerType.SETTINGS_IN_ACTIVITY : targetedController);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
      final View view = inflater.inflate(R.layout.basic_recycler, container, false);
      recycler = view.findViewById(R.id.recycler);
      recycler.setLayoutManager(new LinearLayoutManager(getContext()));
      adapter = new SettingsAdapter(this);
      recycler.setAdapter(adapter);
      // The listener is set before the state is reset and loaded, so changes made by the load
      // already reach this fragment.
      settings.setListener(this);
      settings.resetState();
      settings.loadContent();
      final SettingsSection section =
          (SettingsSection) getActivity().getIntent().getSerializableExtra(SECTION_KEY);
      if (section != null) {
        settings.onPairSelected(section);
      }
      return view;
    }

    @Override
    public void onDestroyView() {
      // The listener is cleared before the view goes away, so the controller calls nothing on a
      // fragment without a view.
      settings.setListener(null);
      recycler = null;
      super.onDestroyView();
    }

    /** The controller tells of a new list of items through the settings destination. */
    @Override
    public void onDataChanged(final Destination... destinations) {
      if (BaseActivity.containsDestination(Destination.SETTINGS, destinations)) {
        onItemsChanged();
      }
    }

    @Override
    public void onItemsChanged() {
      final List<SettingsAdapter.SettingsItem> items = new ArrayList<>();
      // Rebuilt from the controller's whole item list on every change.
      for (final FormItem item : settings.getItems()) {
        items.add(adapter.createItem(item));
      }
      adapter.setItems(items);
    }

    @Override
    public void onSectionSelected(final FormItem first, final FormItem second) {
      // The view may already be gone when the controller reports a selection; then nothing
      // scrolls.
      if (recycler != null) {
        recycler.scrollToPosition(settings.getItems().indexOf(first));
      }
    }

    @Override
    public void onSliderChanged(final FormItem item) {
      // The changed item is found by its index in the controller's list, which the adapter is
      // taken to follow.
      adapter.notifyItemChanged(settings.getItems().indexOf(item));
    }
  }
}
