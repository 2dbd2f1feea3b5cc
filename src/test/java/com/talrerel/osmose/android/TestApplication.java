package com.talrerel.osmose.android;

import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.analytics.GoogleAnalyticsTracker;

/**
 * The app for tests that boot it: Robolectric creates an application for each test in the same
 * class loader, where the registry and the analytics trackers of the last one are still set (a
 * device starts the app once per process, and both refuse a second instance).
 */
public class TestApplication extends TalrerelApplication {
  @Override
  public void onCreate() {
    ActivityRegistry.instance = null;
    GoogleAnalyticsTracker.getTrackers().clear();
    super.onCreate();
  }
}
