/*
 * onCreate runs once per process. It records whether the build is debuggable, initialises
 * Preferences, loads the crash-reporting choice and starts ConfiguratorController with a
 * ServiceFactory for this application. Everything else is static, so any code can read the flags
 * without a reference to the application. The update methods re-read a stored choice after it
 * changes, and the test getters all return false while no TestSettings is set.
 */
package com.talrerel.osmose.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.analytics.ServiceFactory;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.analytics.ConfiguratorController;

import okhttp3.OkHttpClient;

/**
 * The application: sets up the preferences and the core services once per process, and holds the
 * HTTP clients and the switches the rest of the app reads.
 */
public class TalrerelApplication extends Application {

  /** API and token calls. */
  public static final OkHttpClient httpClient = new OkHttpClient();
  /** File downloads, on their own dispatcher so that they never hold up the API calls. */
  public static final OkHttpClient downloadsClient = new OkHttpClient();

  /**
   * Static and false until onCreate sets them, so code that runs earlier sees false.
   */
  private static boolean debug;
  private static boolean crashReportingEnabled;
  /** Absent (null) in a normal run; a test run sets it to change how downloads are checked. */
  private static TestSettings testSettings;

  @Override
  public void onCreate() {
    super.onCreate();
    // True when the installed app is marked debuggable in its manifest.
    debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // The preferences come first: the core services read them as they start.
    Preferences.init(this);
    applyCrashReportingState(this);
    ConfiguratorController.initialize(new ServiceFactory(this));
  }

  public static boolean isDebug() {
    return debug;
  }

  public static boolean isCrashReportingEnabled() {
    return crashReportingEnabled;
  }

  /** Reads the stored crash-report choice, so it must be stored before this is called. */
  public static void applyCrashReportingState(final Context context) {
    crashReportingEnabled = Preferences.getBoolean(context, "CRASH_REPORTING_STATE");
  }

  /** Reads the stored analytics choice, so it must be stored before this is called. */
  public static void applyAnalyticsState(final Context context) {
    AnalyticsTracker.refreshTracking(context);
  }

  /**
   * Only delegates to the apply method, which re-reads the stored value.
   */
  public static void updateCrashReporting(final Context context) {
    applyCrashReportingState(context);
  }

  public static void updateAnalytics(final Context context) {
    applyAnalyticsState(context);
  }

  public static boolean hasTestSettings() {
    return testSettings != null;
  }

  public static TestSettings testSettings() {
    return testSettings;
  }

  public static void setTestSettings(final TestSettings settings) {
    // Passing null ends test mode, and every test getter then returns false.
    testSettings = settings;
  }

  /** A report of the failed downloads is written (and shown) after each download check. */
  public static boolean isDebugReportEnabled() {
    // && stops at a false hasTestSettings, so testSettings is read only when it is set.
    return hasTestSettings() && testSettings.debugReport;
  }

  /** After such a report the cache and credentials are wiped and the app starts over. */
  public static boolean shouldResetAfterReport() {
    return hasTestSettings() && testSettings.resetAfterReport;
  }

  /** Files are only checked to exist on the server (HEAD), not fetched. */
  public static boolean useHeadRequests() {
    return hasTestSettings() && testSettings.headRequests;
  }

  public static boolean skipFileWrites() {
    return hasTestSettings() && testSettings.skipFileWrites;
  }

  /** The switches of a test run. */
  public static final class TestSettings {
    public boolean cachedJson;
    public boolean debugReport;
    public boolean resetAfterReport;
    public boolean headRequests;
    public boolean skipFileWrites;

    /**
     * Reads cachedJson directly, unlike the application's static getters, so callers must already
     * hold a TestSettings.
     */
    public boolean useCachedJson() {
      return cachedJson;
    }
  }
}
