package com.talrerel.osmose.android;

import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.analytics.GoogleAnalyticsTracker;
import com.talrerel.osmose.android.api.ApiClient;

/**
 * The app for tests that boot it: Robolectric creates an application for each test in the same
 * class loader, where the registry and the analytics trackers of the last one are still set (a
 * device starts the app once per process, and both refuse a second instance), and so is the API
 * client's token, which the last test's server gave.
 */
public class TestApplication extends TalrerelApplication {
  @Override
  public void onCreate() {
    ActivityRegistry.instance = null;
    GoogleAnalyticsTracker.getTrackers().clear();
    ApiClient.getTokenManager().token = null;
    super.onCreate();
  }
}
