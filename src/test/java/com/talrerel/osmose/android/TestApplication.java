/*
 * Clears static state left by an earlier application in the same class loader, then runs
 * TalrerelApplication's normal start, so each test's app can register its own registry, trackers
 * and token.
 */
package com.talrerel.osmose.android;

import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.analytics.GoogleAnalyticsTracker;
import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app for tests that boot it: Robolectric creates an application for each test in the same
 * class loader, where the registry and the analytics trackers of the last one are still set (a
 * device starts the app once per process, and both refuse a second instance), and so is the API
 * client's token, which the last test's server gave, and the directories of the user's files (screenshots, captures),
 * resolved once under the last test's app (CacheFiles); the catalogue's files stay where the catalogue state kept
 * from the first app has them.
 */
public class TestApplication extends TalrerelApplication {
  @Override
  public void onCreate() {
    // All of the resets run before super.onCreate(), which creates the instances that these fields
    // hold.
    ActivityRegistry.instance = null;
    GoogleAnalyticsTracker.getTrackers().clear();
    // Drops the last server's token so the new app asks its own server for one.
    ApiClient.getTokenManager().token = null;
    try {
      // directoryCache is a private static field, so reflection reaches it and get(null) reads it.
      final Field directories = CacheFiles.class.getDeclaredField("directoryCache");
      directories.setAccessible(true);
      ((Map<?, ?>) directories.get(null)).keySet().removeIf(type -> type != DirectoryType.CACHE);
    } catch (final ReflectiveOperationException e) {
      // A missing or renamed field fails the app's start instead of leaving stale directories.
      throw new IllegalStateException(e);
    }
    super.onCreate();
  }
}
