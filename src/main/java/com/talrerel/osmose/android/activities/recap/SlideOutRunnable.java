/*
 * A Runnable that slides the button layouts of the given views' controls container out and then
 * hides the top bar; instances are built only through create.
 */
package com.talrerel.osmose.android.activities.recap;

final class SlideOutRunnable implements Runnable {
  private final VisualizationFragmentViews fragment;

  @Override
  public final void run() {
    VisualizationFragmentViews fragment = this.fragment;
    ButtonManager.Companion.slideOutLayouts(fragment.controlsContainer);
    fragment.topBarHelper.hide();
  }

  private SlideOutRunnable(VisualizationFragmentViews fragment) {
    this.fragment = fragment;
  }

  static Runnable create(VisualizationFragmentViews fragment) {
    return new SlideOutRunnable(fragment);
  }
}
