package com.talrerel.osmose.android.activities.recap;

import android.support.v4.app.Fragment;

/**
 * The configurator screen's fragment parts that the screenshot panel talks to.
 */
public final class VisualizationFragment {

  private VisualizationFragment() {}

  /**
   * The screen that shows the last screenshot: shares or deletes it through the fragment and is
   * told when there is none or when it is deleted.
   */
  public interface ScreenshotController {
    Fragment getFragment();

    void onScreenshotUnavailable();

    void onScreenshotDeleted();
  }
}
