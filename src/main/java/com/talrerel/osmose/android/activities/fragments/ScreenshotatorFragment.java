/*
 * Builds a scrolling column of buttons in code, one per screenshot tool, each sending its fixed
 * action to the configurator when clicked. The two tables below decide which buttons exist and
 * their order, and the configurator carries the work out.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.listener.ActionListener.Action;

/**
 * The configurator's screenshot tools: one button per report, export and screenshot batch, each
 * dispatching its action to the configurator, whose script runner runs it.
 */
public final class ScreenshotatorFragment extends Fragment {

  /**
   * TOOLS and LABELS run in parallel: LABELS[i] is the text of the button for TOOLS[i], so both
   * need the same length and order, and a new tool needs its label at the same index.
   */
  private static final Action[] TOOLS = {
      Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT, Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT_DETAILED,
      Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL, Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL_DETAILED,
      Action.SCREENSHOTATOR_REPORT_ECOLIX_ALL,
      Action.SCREENSHOTATOR_EXPORT_JSON, Action.SCREENSHOTATOR_EXPORT_BLENDER, Action.SCREENSHOTATOR_EXPORT_BLENDER_ALL,
      Action.SCREENSHOTATOR_SCREENSHOTS_CURRENT_FURNITURE, Action.SCREENSHOTATOR_SCREENSHOTS_ALL_POSSIBILITIES_CURRENT_FURNITURE,
      Action.SCREENSHOTATOR_SCREENSHOTS_FURNITURES, Action.SCREENSHOTATOR_SCREENSHOTS_THEMES,
      Action.SCREENSHOTATOR_SCREENSHOTS_THEMES_ALL_FURNITURES};

  private static final int[] LABELS = {
      R.string.screenshotator_report_possibilities_current, R.string.screenshotator_report_possibilities_current_detailed,
      R.string.screenshotator_report_possibilities_all, R.string.screenshotator_report_possibilities_all_detailed,
      R.string.screenshotator_report_ecolix_all,
      R.string.screenshotator_export_json, R.string.screenshotator_export_blender, R.string.screenshotator_export_blender_all,
      R.string.screenshotator_screenshots_current_furniture, R.string.screenshotator_screenshots_all_possibilities_current_furniture,
      R.string.screenshotator_screenshots_furnitures, R.string.screenshotator_screenshots_themes,
      R.string.screenshotator_screenshots_themes_all_furnitures};

  public static ScreenshotatorFragment newInstance() {
    return new ScreenshotatorFragment();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // No layout file: the ScrollView takes a single child, the vertical LinearLayout that holds
    // the buttons.
    final ScrollView panel = new ScrollView(inflater.getContext());
    final LinearLayout tools = new LinearLayout(inflater.getContext());
    tools.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < TOOLS.length; i++) {
      // Each pass captures its own final action, so every button dispatches the action at its own
      // index.
      final Action action = TOOLS[i];
      final Button button = new Button(inflater.getContext());
      button.setText(LABELS[i]);
      // The configurator is looked up at click time, not when the view is built.
      button.setOnClickListener(v -> ConfiguratorController.getPriceService().dispatch(action));
      tools.addView(button);
    }
    panel.addView(tools);
    return panel;
  }
}
