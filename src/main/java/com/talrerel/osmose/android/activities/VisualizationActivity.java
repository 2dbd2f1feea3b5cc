/*
 * Sets up the 3D configurator screen. It adds this screen's controllers to the base activity's
 * list and, on a fresh launch, resets the configurator's load state and current change. It hands
 * the launching intent, and any later one, to the visualization controller. The 3D scene and
 * overlay fragments are put in place only once. A real finish hides the configurator's price
 * service, while a recreation keeps it.
 */
package com.talrerel.osmose.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talrerel.osmose.android.activities.chooser.VisualizationScreenController;
import com.talrerel.osmose.android.activities.recap.ArCameraFragment;
import com.talrerel.osmose.android.activities.recap.VisualizationFragment;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.VisualizationController;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.app.state.ConfiguratorModel;
import com.talrerel.osmose.core.chooser.ScreenView;

import java.util.List;

/**
 * The 3D configurator and AR screen: the libGDX scene fragment under the configurator's fragment
 * (buttons and panels), with the catalogue, choosers,
 * recap and settings controllers of the configurator. The configurator's state to restore comes
 * with the intent, one extra per {@link ScreenView.UiFlag} name (see VisualizationScreenController).
 */
public class VisualizationActivity extends BaseActivity {

  /**
   * Shows the panel's "back to 3D" button when asked to, wired to close the toolbox.
   *
   * @return the button when it is shown, else null
   */
  public static View configureBackToToolbox(
      final View root, final View anchor, final boolean display) {
    // The button is looked up in the given root; a root without it returns null and nothing else
    // happens.
    final View button = root.findViewById(R.id.fragment_visualization_toolbox_back_to_3d);
    if (button == null) {
      return null;
    }
    button.setVisibility(display ? View.VISIBLE : View.GONE);
    // A hidden button keeps whatever listener it had, but callers get null, so a non-null result
    // always means the button is shown and wired.
    if (!display) {
      return null;
    }
    button.setOnClickListener(
        clicked -> ConfiguratorController.getPriceService().toolbox.closeUnlessBusy(false, true));
    return button;
  }

  @Override
  protected final List<ControllerType> getSectionTypes() {
    // Appends to the base activity's list, so the base's own section types stay and come first.
    final List<ControllerType> sectionTypes = super.getSectionTypes();
    sectionTypes.add(ControllerType.CATALOG_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.CATALOG_DATASHEET_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.CATALOG_REPLACEMENT_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.COLLECTION_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.MULTI_CATALOG_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.BOOKMARKS_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.CHOOSER_ACCESSORIES);
    sectionTypes.add(ControllerType.CHOOSER_SHADES);
    sectionTypes.add(ControllerType.CHOOSER_THEMES);
    sectionTypes.add(ControllerType.RECAP_CART);
    sectionTypes.add(ControllerType.RECAP_ONLY);
    sectionTypes.add(ControllerType.RECAP_PROJECT);
    sectionTypes.add(ControllerType.RECAP_SEND);
    sectionTypes.add(ControllerType.SENDER_IN_ACTIVITY);
    sectionTypes.add(ControllerType.SETTINGS_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.DATASHEET_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.DATASHEET_REPLACEMENT_IN_VISUALIZATION);
    sectionTypes.add(ControllerType.VISUALIZATION);
    return sectionTypes;
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_visualization;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen's 3D scene is a new one: what the configurator loads waits for it (ArCameraFragment's finishLoading).
    ConfiguratorController.getPriceService().stateLoader.modelState = ConfiguratorModel.ModelLoadState.NOT_LOADED;
    // The steps below run only on a fresh launch, not when the system recreates the screen, so a
    // rotation neither resets the project nor replays the intent.
    if (savedInstanceState == null) {
      // The project left in the last screen's scene is not in it; a recreated screen keeps its project.
      ConfiguratorController.getPriceService().getSceneController().currentChange.reset(false);
      ((VisualizationController) getController(ControllerType.VISUALIZATION)).handleIntent(getIntent());
      // The screen's first load ends in the 3D tutorial when it is due (ArStateController.checkFirstLoad).
      ArStateController.setLoadState(ArStateController.LoadState.WAITING_FOR_FIRST_LOAD, false);
    }
    // The fragment manager restores its fragments on recreation; checking the camera fragment's
    // tag stops a second scene and overlay from being added over the restored ones.
    if (getSupportFragmentManager().findFragmentByTag("ArCameraFragmentTag") == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.fragment_visualization_3d, ArCameraFragment.newInstance(), "ArCameraFragmentTag")
          .replace(R.id.activity_base_container, VisualizationFragment.newInstance(), "VisualizationFragmentTag")
          .commit();
    }
    setNavigationMode(NavigationMode.BACK);
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Makes later getIntent calls see this newer intent rather than the one that launched the
    // screen.
    setIntent(intent);
    ((VisualizationController) getController(ControllerType.VISUALIZATION)).handleIntent(intent);
  }

  @Override
  protected void onStart() {
    // The navigation selection is cleared before the base class's onStart runs.
    selectNavigationItem(null);
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Sent on every resume, so coming back from another screen counts as a new view of the
    // configurator page.
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.CONFIGURATOR);
  }

  /** Leaving the screen leaves the configurator: a later opening starts a new configurator screen. */
  @Override
  protected void onDestroy() {
    // isFinishing is false when the screen is destroyed only to be recreated (e.g. a rotation), so
    // the configurator stays open across that.
    if (isFinishing()) {
      ConfiguratorController.getPriceService().hide();
    }
    super.onDestroy();
  }
}
