package com.talrerel.osmose.android.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Overlay laid over the configurator while a screenshot is taken: it covers the screen and takes
 * every touch, so nothing moves the scene until the picture is made.
 */
public final class ScreenshotatorFragment extends Fragment {

  public static ScreenshotatorFragment newInstance() {
    return new ScreenshotatorFragment();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final FrameLayout overlay = new FrameLayout(inflater.getContext());
    overlay.setClickable(true);
    return overlay;
  }
}
