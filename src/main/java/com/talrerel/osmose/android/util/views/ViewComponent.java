/*
 * Base for logic bound to a host View between attach and detach calls. attach records the view and
 * its context before the subclass's onAttach runs, and detach calls onDetach before dropping them,
 * so resource lookups work inside both hooks. Device flags from boolean resources are read on
 * first use and cached.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.talrerel.osmose.android.sealy.R;

public abstract class ViewComponent {
  public final View getView() {
    return this.view;
  }

  public final Resources getResources() {
    return this.context.getResources();
  }

  /**
   * Each flag is read once and kept for the life of this object; detach does not clear it.
   */
  public final boolean isConfiguratorBottomUiEnabled() {
    if (this.configuratorBottomUiEnabled == null) {
      this.configuratorBottomUiEnabled = this.context.getResources().getBoolean(R.bool.enable_configurator_bottom_ui);
    }
    return this.configuratorBottomUiEnabled;
  }

  public final boolean isTablet() {
    if (this.tablet == null) {
      this.tablet = this.context.getResources().getBoolean(R.bool.is_tablet);
    }
    return this.tablet;
  }

  public final boolean isLandscape() {
    if (this.landscape == null) {
      this.landscape = this.context.getResources().getBoolean(R.bool.is_landscape);
    }
    return this.landscape;
  }

  public abstract void onAttach(View view, Bundle bundle);

  public abstract void onDetach();

  public final void attach(View view, Bundle bundle) {
    this.context = view.getContext();
    this.view = view;
    // attached only becomes true after onAttach returns, so work queued from inside it runs only
    // if attach completes.
    onAttach(view, bundle);
    this.attached = true;
  }

  public final void detach() {
    // Cleared before onDetach, so any runnable still queued is skipped from this point on.
    this.attached = false;
    onDetach();
    this.context = null;
    this.view = null;
  }

  public final boolean isAttached() {
    return this.attached;
  }

  /**
   * Must be called while a view is set, since it posts through it; the runnable runs later on the
   * view's message queue and is dropped if the component was detached by then.
   */
  public final void runWhenAttached(Runnable runnable) {
    this.view.post(() -> {
      if (this.attached) {
        runnable.run();
      }
    });
  }

  public Context context;
  private Boolean tablet;
  private Boolean landscape;
  private Boolean configuratorBottomUiEnabled;
  public View view;
  public boolean attached;
}
