package com.talrerel.osmose.android.activities.recap;

/**
 * Slides the controls out and hides the top bar of the given fragment.
 */
final class SlideOutRunnable implements Runnable {
  private final VisualizationFragment2 fragment;

  @Override
  public final void run() {
    VisualizationFragment2 fragment = this.fragment;
    ButtonManager.Companion.slideOutLayouts(fragment.controlsContainer);
    fragment.topBarHelper.hide();
  }

  private SlideOutRunnable(VisualizationFragment2 fragment) {
    this.fragment = fragment;
  }

  static Runnable create(VisualizationFragment2 fragment) {
    return new SlideOutRunnable(fragment);
  }
}
