/*
 * Holds one ViewGroup, given to create, and on each run removes every child view from it, leaving
 * the group itself in place.
 */
package com.talrerel.osmose.android.activities.recap;

import android.view.ViewGroup;

final class ClearViewsRunnable implements Runnable {
  static Runnable create(final ViewGroup container) {
    return new ClearViewsRunnable(container);
  }

  private final ViewGroup container;

  private ClearViewsRunnable(final ViewGroup container) {
    this.container = container;
  }

  @Override
  public final void run() {
    this.container.removeAllViews();
  }
}
