/*
 * Wraps one ViewGroup, fixed at creation through create, so that running the task removes all of
 * that group's child views.
 */
package com.talrerel.osmose.android.activities.recap;

import android.view.ViewGroup;

final class ClearChildViewsRunnable implements Runnable {
  static Runnable create(final ViewGroup container) {
    return new ClearChildViewsRunnable(container);
  }

  private final ViewGroup container;

  private ClearChildViewsRunnable(final ViewGroup container) {
    this.container = container;
  }

  @Override
  public final void run() {
    this.container.removeAllViews();
  }
}
