/*
 * Builds and controls the help panel shown while AR loads, and holds static dialog click handlers
 * that end busy states through the price service. A Views holder is attached to a container. show
 * then inflates the help layout into it, rebinds the checkbox, button and waiting view, and fades
 * the panel in, while hideLoading swaps the waiting indicator for the button. The checkbox stores
 * the big-loading-closed preference that ArCameraFragment reads on resume, and the button ends the
 * LOADING_WITH_AR_HELP state.
 */
package com.talrerel.osmose.android.activities.recap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.VideoActivity;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.video.VideoFragment;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.function.Action;

/**
 * An additional view shown while the AR engine is initializing.
 */
public final class ArLoadingHelpView {

  /**
   * show does nothing unless this is set.
   */
  public boolean enabled;

  public final Views views = new Views();

  public static BusyState resolveLoadingState(Context context, BusyState state) {
    // With ARCore available, LOADING_WITH_AR_HELP becomes plain LOADING; every other state, and
    // any state without ARCore, is returned unchanged.
    return BusyState.LOADING_WITH_AR_HELP == state
            && Preferences.getBoolean(context, "IS_AR_CORE_AVAILABLE")
        ? BusyState.LOADING
        : state;
  }

  public static final void onConfirmClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // Ends every busy state (each one is a dialog on screen).
      ConfiguratorController.getPriceService().getDialogs().endAllStates();
    }
  }

  /**
   * Every button first ends all busy states. Positive then dispatches PROJECT_CREATE, negative
   * goes back only for activities implementing BaseActivityInterface, and any other button does
   * nothing more. onSaveProjectClick works the same way with PROJECT_SAVE.
   */
  public static final void onCreateProjectClick(
      Activity activity, DialogInterface dialog, int which) {
    ConfiguratorController.getPriceService().getDialogs().endAllStates();

    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        ConfiguratorController.getPriceService()
            .dispatch(ActionListener.Action.PROJECT_CREATE);
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        if (activity instanceof BaseActivityInterface) {
          activity.onBackPressed();
        }
        break;
    }
  }

  public static final void onSaveProjectClick(
      Activity activity, DialogInterface dialog, int which) {
    ConfiguratorController.getPriceService().getDialogs().endAllStates();

    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        ConfiguratorController.getPriceService().dispatch(ActionListener.Action.PROJECT_SAVE);
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        if (activity instanceof BaseActivityInterface) {
          activity.onBackPressed();
        }
        break;
    }
  }

  public static final void onDismissClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      ConfiguratorController.getPriceService().getDialogs().endAllStates();
    }
  }

  public static String dialogTag(BusyState state) {
    // One tag per state; for example, LOADING gives WaitingDialogTagLOADING.
    return "WaitingDialogTag" + state.name();
  }

  /**
   * Needs a Views attached to a non-null container. The container is emptied and the help layout
   * is inflated against it without attaching, then added. bindViews must run after the add,
   * because it looks up the checkbox, button and waiting view inside the container.
   */
  public final void show(Activity activity) {
    if (!enabled) return;

    // The intro video activity starts only when the preference is enabled and an intro video URL
    // is found; the panel is built either way.
    if (Preferences.isEnabled("AR_SCREEN_VIDEO_ID")
        && VideoFragment.findIntroVideoUrl(activity).isPresent()) {

      VideoActivity.start(activity);
    }
    Views.getContainer(views).removeAllViews();

    final View inflated =
        LayoutInflater.from(activity)
            .inflate(
                R.layout.fragment_visualization_help_ar_loading, Views.getContainer(views), false);

    final TalrerelImageView img =
        inflated.findViewById(R.id.fragment_visualization_help_ar_loadingimage);

    inflated
        .findViewById(R.id.fragment_visualization_help_ar_print_marker)
        .setOnClickListener(
            v -> UrlUtils.INSTANCE.openUrl(activity, DataLayer.version().getMarkerUrl()));
    TextView markerText =
        inflated.findViewById(R.id.fragment_visualization_help_ar_print_marker_text);
    markerText.setText(DataLayer.version().getDisplayedMarkerUrl());
    Views.getContainer(views).addView(inflated);

    // The tutorial image loads at three quarters of its size, centred inside the view.
    img.set(
        com.bumptech.glide.Glide.with(activity)
            .load(R.drawable.tuto_ar)
            .apply(
                new com.bumptech.glide.request.RequestOptions()
                    .sizeMultiplier(0.75f)
                    .centerInside()));

    views.bindViews();

    // The checkbox mirrors the big-loading-closed preference and writes each change back;
    // ArCameraFragment.onResume reads it to decide whether to pause the camera.
    Views.getCheckBox(views).setChecked(Preferences.isBigLoadingClosed());
    Views.getCheckBox(views)
        .setOnCheckedChangeListener(
            (buttonView, isChecked) -> Preferences.setBigLoadingClosed(isChecked));
    // Ends only the LOADING_WITH_AR_HELP state, unlike the static handlers, which end all states.
    views.button.setOnClickListener(
        v ->
            ConfiguratorController.getPriceService()
                .getDialogs()
                .endState(BusyState.LOADING_WITH_AR_HELP));

    ViewUtils.AnimationBuilder animation =
        ViewUtils.AnimationBuilder.create(
            Views.getContainer(views), ViewUtils.AnimationType.ALPHA_IN);
    animation.mode = ViewUtils.AnimationMode.INSTANT;
    animation.start();
  }

  /**
   * Runs the action when present, then ends all busy states in either case.
   */
  public static final void runIfPresent(Optional<Action> action) {
    if (action.isPresent()) {
      action.get().run();
    }

    ConfiguratorController.getPriceService().getDialogs().endAllStates();
  }

  /**
   * Fades the view out and clears the Glide request on the image, releasing its loaded resource.
   */
  public static final void hideView(View view, View img) {
    ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_OUT).start();
    com.bumptech.glide.Glide.with(img.getContext()).clear(img);
  }

  /**
   * The waiting indicator fades out and becomes gone when done, while the button fades in.
   */
  public final void hideLoading() {
    ViewUtils.AnimationBuilder animation =
        ViewUtils.AnimationBuilder.create(views.waiting, ViewUtils.AnimationType.ALPHA_OUT);
    animation.goneWhenDone = true;
    animation.start();
    ViewUtils.AnimationBuilder.create(views.button, ViewUtils.AnimationType.ALPHA_IN).start();
  }

  public static final void runOnClick(Optional<Action> action, DialogInterface dlg) {
    // The action must be present, because Guava's Optional.get throws on an absent value.
    action.get().run();
  }

  /**
   * Holds the container and the views found inside it; the private constructor means only
   * ArLoadingHelpView creates one.
   */
  public static final class Views {
    private ViewGroup container;
    private View waiting;
    private View button;
    private CheckBox checkbox;

    private Views() {}

    public static void release(Views views) {
      views.clearViews();
    }

    public static void attach(Views views, ViewGroup container) {
      // Any previous binding is cleared first, and a null container leaves every field null. Views
      // not yet inflated into the container stay null until show binds again.
      views.clearViews();
      if (container != null) {
        views.container = container;
        views.bindViews();
      }
    }

    public static ViewGroup getContainer(Views views) {
      return views.container;
    }

    public static CheckBox getCheckBox(Views views) {
      return views.checkbox;
    }

    private void bindViews() {
      if (container != null) {
        checkbox =
                container.findViewById(R.id.fragment_visualization_help_ar_loading_checkbox);
        button = container.findViewById(R.id.fragment_visualization_help_ar_loading_button);
        waiting = container.findViewById(R.id.fragment_visualization_help_ar_loading_waiting);
      }
    }

    private void clearViews() {
      container = null;
      waiting = null;
      button = null;
      checkbox = null;
    }
  }
}
