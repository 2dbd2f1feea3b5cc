/*
 * Runs the app through AppLauncher from a first start. The first test checks that the accepted
 * terms leave the analytics preference and crash reporting on. The second checks that the splash
 * tutorial is fully visible during the start and fades out once its skip button is clicked.
 * Because launch returns only the screen the start ends on, the second test catches the splash
 * activity through lifecycle callbacks registered on the Robolectric application before launching.
 */
package com.talrerel.osmose.android.activities.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A first start: the terms of use and the splash tutorial. */
public class FirstStartTest extends RunningAppTest {

  /** The terms accepted (as the launcher taps "accept"), with their pre-checked switches in force. */
  @Test
  public void acceptedTermsTurnReportingOn() throws Exception {
    // launch returns the activity the start ends on, and only its simple class name is compared.
    assertEquals("HomeActivity", AppLauncher.launch().getClass().getSimpleName());
    assertTrue(Preferences.getBoolean(RuntimeEnvironment.getApplication(), "ANALYTICS_STATE"));
    assertTrue(TalrerelApplication.isCrashReportingEnabled());
  }

  /** The tutorial shows while the catalogue downloads; its skip button fades it out. */
  @Test
  public void splashTutorialShowsAndSkips() throws Exception {
    // A one-element array, because the anonymous callback can only write to an effectively final
    // local. It holds the splash activity once it is created.
    final Activity[] splash = new Activity[1];
    // Registered before launch so that onActivityCreated sees the splash activity.
    // AppLauncher.launch itself returns the later home screen.
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Callbacks() {
      @Override
      public void onActivityCreated(final Activity activity, final Bundle state) {
        if (activity instanceof SplashScreenActivity) {
          splash[0] = activity;
        }
      }
    });
    AppLauncher.launch();
    final View tutorial = splash[0].findViewById(R.id.splashscreen_tutorial);
    // Zero tolerance, so the tutorial must be fully opaque while the download runs.
    assertEquals(1f, tutorial.getAlpha(), 0f);

    splash[0].findViewById(R.id.splashscreen_tutorial_skip).performClick();
    // Advances the main looper by one second of its clock so the fade can run to its end before
    // the alpha is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    assertEquals(0f, tutorial.getAlpha(), 0f);
  }

  /**
   * Gives every lifecycle callback except onActivityCreated an empty body, so the anonymous
   * subclass above needs to override only that one. The class stays abstract because
   * onActivityCreated is left to it.
   */
  private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
    @Override public void onActivityStarted(final Activity activity) { }
    @Override public void onActivityResumed(final Activity activity) { }
    @Override public void onActivityPaused(final Activity activity) { }
    @Override public void onActivityStopped(final Activity activity) { }
    @Override public void onActivitySaveInstanceState(final Activity activity, final Bundle state) { }
    @Override public void onActivityDestroyed(final Activity activity) { }
  }
}
