/*
 * Base for screen controllers that live inside an activity. attach stores the activity, subclasses
 * call markReady once open, and detach clears both, so isActive holds only between markReady and
 * detach. Saved-state keys go through prefixKey, which puts the host's string form in front, so
 * controllers with different hosts keep separate entries in one Bundle. The lifecycle hooks are
 * empty defaults, and the resource helpers read through the attached activity.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;

public abstract class BaseFragment implements ActivityType {
  /**
   * Its string form prefixes every saved key and dialog tag; with a host printing as "H",
   * "FRAGMENT_READYNESS" becomes "HFRAGMENT_READYNESS".
   */
  protected final ControllerType fragmentHost;
  boolean ready;
  OpeningMode openingMode = OpeningMode.NORMAL;
  /**
   * Null before attach and after detach; the resource helpers and isBottomUiEnabled then throw
   * NullPointerException.
   */
  protected BaseActivity activity;
  public BaseFragment(final ControllerType fragmentHost) {
    this.fragmentHost = fragmentHost;
  }
  protected final String prefixKey(final String key) {
    // Plain concatenation with no separator; a null host yields "null" + key.
    return fragmentHost + key;
  }
  @Override
  public void attach(final BaseActivity baseActivity) {
    activity = baseActivity;
  }
  @Override
  public void onStart() {
  }
  @Override
  public void onResume() {
  }
  @Override
  public void onPause() {
  }
  @Override
  public void onDestroy() {
  }
  @Override
  public void saveState(final Bundle outState) {
    outState.putSerializable(
        prefixKey("FRAGMENT_OPENING_MODE"), openingMode);
    outState.putBoolean(prefixKey("FRAGMENT_READYNESS"), ready);
  }
  @Override
  public void restoreState(final Bundle savedInstanceState) {
    // No bundle means a fresh start, so NORMAL and not-ready stay as they are.
    if (savedInstanceState == null) {
      return;
    }
    // Each value is only overwritten when its key is present, so a bundle saved under another
    // prefix leaves the defaults.
    if (savedInstanceState.containsKey(
        prefixKey("FRAGMENT_OPENING_MODE"))) {
      openingMode =
          (OpeningMode)
              savedInstanceState.getSerializable(
                  prefixKey("FRAGMENT_OPENING_MODE"));
    }
    if (savedInstanceState.containsKey(
        prefixKey("FRAGMENT_READYNESS"))) {
      ready =
          savedInstanceState.getBoolean(
              prefixKey("FRAGMENT_READYNESS"));
    }
  }
  /** Binds the controller's listeners to its dialogs that survived a recreation. */
  public void bindDialogListeners() {
  }

  /** Unbinds the controller's listeners from its dialogs. */
  public void unbindDialogs() {
  }

  @Override
  public void detach() {
    activity = null;
    // Cleared here too, so a re-attached controller is inactive until it calls markReady again.
    ready = false;
  }
  protected final void markReady() {
    ready = true;
  }
  @Override
  public boolean isReady() {
    return ready;
  }
  /** Whether the screens' help is forced on whatever the settings; it is not by default. */
  protected boolean isNavigationHelpForced() {
    return false;
  }

  /** Attached to a screen and shown: only then does the controller update its views. */
  public boolean isActive() {
    return activity != null && ready;
  }
  public final boolean isBottomUiEnabled() {
    final BaseActivity baseActivity = activity;
    // Read lazily from resources and cached on the activity.
    if (baseActivity.bottomUiEnabled == null) {
      baseActivity.bottomUiEnabled =
          baseActivity.getResources().getBoolean(R.bool.enable_configurator_bottom_ui);
    }
    return baseActivity.bottomUiEnabled;
  }
  protected final void setOpeningMode(final OpeningMode openingMode) {
    this.openingMode = openingMode;
  }
  protected final boolean getBooleanResource(final int booleanId) {
    return activity.getResources().getBoolean(booleanId);
  }
  protected final String getStringResource(final int stringId) {
    return activity.getResources().getString(stringId);
  }
  protected final String[] getStringArrayResource(final int arrayId) {
    return activity.getResources().getStringArray(arrayId);
  }
}
