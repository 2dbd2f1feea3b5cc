/*
 * Restores the configurator's state from the intent that opens this screen, shows the configurator
 * and loads any project the intent carries, then marks the screen ready. Between attach and detach
 * the controller is the chooser held by ActivityRegistry, so the configurator's busy states and
 * error reports reach this screen's activity. Busy states toggle a loading overlay on the UI
 * thread, and the AR help is filled into that overlay when the resolved state asks for it.
 * beginState, endState and showReport dereference the activity field, so they expect the
 * controller to be attached; exit checks for that itself.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.recap.ArLoadingHelpView;
import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;

import com.talrerel.osmose.android.presentation.partchooser.VisualizationController;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The configurator screen's own controller: restores the configurator's state carried by the
 * intents that open the screen (one extra per {@link ScreenView.UiFlag} name), and closes the
 * screen when the 3D view exits. While attached it is the configurator's {@link Chooser}: the
 * screen the busy states and error reports of the configurator go to.
 */
public final class VisualizationScreenController extends BaseFragment
    implements VisualizationController, Chooser {

  /**
   * One help view serves every busy state; each time the AR help is needed its views are attached
   * to the overlay's help container again before it is shown.
   */
  private final ArLoadingHelpView arLoadingHelp = new ArLoadingHelpView();

  public VisualizationScreenController(final ControllerType fragmentHost) {
    super(fragmentHost);
  }

  @Override
  public void attach(final BaseActivity baseActivity) {
    super.attach(baseActivity);
    // Registered only after the base attach has run; detach clears the entry before the base
    // detach, the reverse order.
    ActivityRegistry.instance.chooser = Optional.of(this);
  }

  @Override
  public void detach() {
    ActivityRegistry.instance.chooser = Optional.absent();
    super.detach();
  }

  @Override
  public BaseActivity getActivity() {
    return activity;
  }

  @Override
  public void showReport(final ErrorReport.Report report) {
    activity.onReport(report);
  }

  /**
   * A busy state shows the screen's loading overlay over the 3D view (states may come from any
   * thread); the AR loading without ARCore shows the marker tracking's help in it, in the help's own
   * container (the help clears its container, and the camera's loading text stays beside it).
   */
  @Override
  public void beginState(final BusyState busyState, final Optional<Action> cancelAction) {
    // Copying the field means the posted runnable works on the activity current when the state
    // began, even if the field changes before the runnable runs.
    final BaseActivity screen = activity;
    screen.runOnUiThread(() -> {
      final ViewGroup loading = screen.findViewById(R.id.fragment_visualization_ar_camera_loading);
      loading.setVisibility(View.VISIBLE);
      // Other resolved states show the bare overlay with no help in it.
      if (ArLoadingHelpView.resolveLoadingState(screen, busyState) == BusyState.LOADING_WITH_AR_HELP) {
        ArLoadingHelpView.Views.attach(arLoadingHelp.views,
            loading.findViewById(R.id.fragment_visualization_help_ar_loading_container));
        // Set before show, so show sees whether the big loading help was closed before.
        arLoadingHelp.enabled = !Preferences.isBigLoadingClosed();
        arLoadingHelp.show(screen);
      }
    });
  }

  @Override
  public void endState(final BusyState busyState) {
    final BaseActivity screen = activity;
    // Both toggles go through runOnUiThread, so a begin and an end sent from a worker thread reach
    // the overlay in the order they were sent.
    screen.runOnUiThread(() -> screen.findViewById(R.id.fragment_visualization_ar_camera_loading)
        .setVisibility(View.GONE));
  }

  @Override
  public void handleIntent(final Intent intent) {
    // A flag missing from the intent gets no entry at all, not a null one: an intent carrying only
    // STATE_TO_LOAD and OPENING_MODE gives a two-entry map.
    final Map<Enum, Serializable> state = new HashMap<>();
    for (final ScreenView.UiFlag flag : ScreenView.UiFlag.values()) {
      if (intent.hasExtra(flag.name())) {
        state.put(flag, intent.getSerializableExtra(flag.name()));
      }
    }
    // The whole map goes to restore first; show and the project load come after it.
    ConfiguratorController.getPriceService().restore(state);
    // The screen runs the configurator: it is shown, and the state the opener handed over (a
    // project, a configuration) is loaded in it, in the mode the opener resolved for it.
    ConfiguratorController.getPriceService().show();
    final Serializable toLoad = state.get(ScreenView.UiFlag.STATE_TO_LOAD);
    // instanceof is false when STATE_TO_LOAD is absent, so such an intent only shows the
    // configurator.
    if (toLoad instanceof ProjectState) {
      ((ProjectState) toLoad).mode3d = Optional.of((Mode3d) state.get(ScreenView.UiFlag.OPENING_MODE));
      ConfiguratorController.getPriceService().load((ProjectState) toLoad);
    }
    // Runs whether or not a project was loaded.
    markReady();
  }

  @Override
  public void exit() {
    // With no attached activity, exit does nothing.
    if (activity != null) {
      activity.finish();
    }
  }
}
