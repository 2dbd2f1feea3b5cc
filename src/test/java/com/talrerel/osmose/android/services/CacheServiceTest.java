/*
 * Launches the app, then binds CacheService by hand through a RemoteServiceConnector, the way the
 * splash screen binds it, and asks for an evict in FORCE_UPDATE mode. Every callback is recorded
 * as a tagged string, and the test checks the order: bound first, an api progress second, complete
 * last. The wait loop drives the main looper in 100 ms steps of its clock and also sleeps briefly
 * in real time, so background work can post back, ending as soon as "complete" arrives.
 */
package com.talrerel.osmose.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The cache service, bound through its binder interfaces as the splash screen's connector binds it. */
public class CacheServiceTest extends RunningAppTest {

  /** A download asked of the running service reports its progress, then its end. */
  @Test
  public void downloadReportsProgressThroughTheConnectorUntilComplete() throws Exception {
    AppLauncher.launch();
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    final RemoteServiceConnector connector = new RemoteServiceConnector();
    // Errors, disconnects and cancels are recorded as well, so an unexpected one lands in the list
    // and breaks the order the assertions expect.
    connector.callback = new RemoteServiceConnector.ServiceCallback() {
      @Override public void onItemDownloadedWithType(String id, String message, int progress) {
        events.add("files " + message + " " + progress);
      }
      @Override public void onItemDownloaded(String id, int progress) {
        events.add("api " + progress);
      }
      @Override public void onError(Throwable error) {
        events.add("error " + error);
      }
      @Override public void onDisconnected() {
        events.add("logged out");
      }
      @Override public void onCancel() {
        events.add("retry");
      }
      @Override public void onComplete() {
        events.add("complete");
      }
      @Override public void onStart() {
        events.add("bound");
      }
    };
    // bound keeps the result of bindService. The connector's serviceConnection fills
    // connector.service once the connection arrives.
    connector.bound = app.bindService(new Intent(app, CacheService.class), connector.serviceConnection, Context.BIND_AUTO_CREATE);
    // The connection is delivered on the main looper, so it must be idled before connector.service
    // can be used.
    shadowOf(Looper.getMainLooper()).idle();
    // The mode is passed by its enum name, as a String.
    connector.service.evict(SplashscreenDownloadMode.FORCE_UPDATE.name());
    // At most 600 rounds of 100 ms on the looper clock plus 20 ms of real sleep, which is about 60
    // s of looper time and at least 12 s of real time.
    for (int i = 0; i < 600 && !events.contains("complete"); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    assertEquals("bound", events.get(0));
    // Only the prefix is checked, since the progress number varies.
    assertTrue(events.get(1), events.get(1).startsWith("api "));
    assertEquals("complete", events.get(events.size() - 1));
    // After completion the connector no longer reports the service ready. The report callback
    // passed here does nothing.
    assertFalse(connector.isServiceReady(report -> { }));
  }
}
