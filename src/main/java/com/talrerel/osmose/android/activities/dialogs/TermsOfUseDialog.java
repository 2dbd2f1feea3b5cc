/*
 * Shows the terms of use from a raw text resource together with two switches for analytics and
 * crash reporting. newInstance packs the texts, the resource id and the forceEnable flag into the
 * arguments. configureBuilder attaches TermsOfUseViews, sets the switches and loads the text.
 * canConfirm stores both switch states and asks the application to apply them, reading the
 * switches only while the views are attached.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.base.ErrorReport;

/** Dialog displaying the Terms Of Use. */
public final class TermsOfUseDialog extends BaseDialogFragment {

  // Fields
  private final TermsOfUseViews views = new TermsOfUseViews();

  public static TermsOfUseDialog newInstance(
      final String title, final String positiveText, final String negativeText, final boolean forceEnable) {
    final TermsOfUseDialog dialog = new TermsOfUseDialog();
    final Bundle args = new Bundle();
    args.putBoolean("DestructiveModeKey", false);
    args.putString("TitleKey", title);
    args.putInt("FileKey", R.raw.terms_of_use);
    args.putString("PositiveTextKey", positiveText);
    // Without a negative label, the arguments turn the cancel button off instead.
    if (negativeText != null) {
      args.putString("NegativeTextKey", negativeText);
    } else {
      args.putBoolean("CancelButtonKey", false);
    }
    args.putBoolean("ForceEnable", forceEnable);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  protected void configureBuilder(final AlertDialog.Builder builder) {
    final LayoutInflater inflater = LayoutInflater.from(getActivity());

    final View root = inflater.inflate(R.layout.dialog_terms_of_use, null, false);
    // Inject and initialize views
    views.attach(root, null);
    final boolean analytics;
    final boolean crashReporting;
    final boolean forceEnable = getArguments().getBoolean("ForceEnable", false);
    // forceEnable starts both switches on regardless of the saved values; the user can still turn
    // them off before confirming.
    if (forceEnable) {
      analytics = true;
      crashReporting = true;
    } else {
      analytics = Preferences.getBoolean(getContext(), "ANALYTICS_STATE");
      crashReporting = Preferences.getBoolean(getContext(), "CRASH_REPORTING_STATE");
    }
    views.analyticsSwitch.setChecked(analytics);
    views.crashSwitch.setChecked(crashReporting);
    try {
      ResourceUtils.setTextFromResource(
          views.termsText,
          getArguments().getInt("FileKey", 0)
      );
    } catch (final Exception e) {
      ((BaseActivity) getActivity()).onReport(ErrorReport.displayed(e).report);
    }
    builder.setView(root);
  }

  @Override
  public void onDestroyView() {
    // Clean up views
    views.detach();
    super.onDestroyView();
  }

  @Override
  protected boolean canConfirm() {
    // Nothing is saved once the views are detached; the base result is returned either way.
    if (views.attached) {
      // Both preferences are written before the update calls, which receive only the context.
      Preferences.setBoolean(getContext(), "ANALYTICS_STATE", views.analyticsSwitch.isChecked());
      Preferences.setBoolean(getContext(), "CRASH_REPORTING_STATE", views.crashSwitch.isChecked());
      // Apply the new settings
      TalrerelApplication.updateAnalytics(getContext());
      TalrerelApplication.updateCrashReporting(getContext());
    }
    return super.canConfirm();
  }

  /**
   * Holds the three view references between attach and detach. onDetach nulls them so the dialog
   * keeps no views after destruction.
   */
  private static final class TermsOfUseViews extends ViewComponent {
    private TextView termsText;
    private SwitchCompat analyticsSwitch;
    private SwitchCompat crashSwitch;

    @Override
    public void onAttach(View root, Bundle savedInstanceState) {
      termsText = root.findViewById(R.id.terms_of_use_dialog_text);
      analyticsSwitch = root.findViewById(R.id.terms_of_use_dialog_analytics_switch);
      crashSwitch = root.findViewById(R.id.terms_of_use_dialog_crash_switch);
    }

    @Override
    public void onDetach() {
      termsText = null;
      analyticsSwitch = null;
      crashSwitch = null;
    }
  }
}
