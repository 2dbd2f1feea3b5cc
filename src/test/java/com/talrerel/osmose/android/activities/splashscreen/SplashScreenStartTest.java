/*
 * Launches the app and follows it to the home screen. The second test makes ArCoreApk report no
 * support, opens the default configurator and starts the AR screen. It then checks that the scene
 * controller's export file exists and that tapping the displayed marker link starts an activity
 * whose data is the marker URL.
 */
package com.talrerel.osmose.android.activities.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.ar.core.ArCoreApk;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.support.ConfiguratorOpener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher activity, started as the manifest declares it, reaches the home screen. */
public class SplashScreenStartTest extends RunningAppTest {

  @Test
  public void launcherReachesHomeScreen() throws Exception {
    final Activity screen = AppLauncher.launch();
    assertEquals("HomeActivity", screen.getClass().getSimpleName());
  }

  /**
   * On a device without ARCore (as the start's ARCore check finds), the AR screen tracks
   * the printed marker that came with the catalogue, and offers it to print or e-mail.
   */
  @Test
  public void withoutArCoreTheArScreenOffersThePrintedMarker() throws Exception {
    // A static flag, set before launch so the start's ARCore check finds no support. It is not
    // reset in this test.
    ArCoreApk.supported = false;
    AppLauncher.launch();
    ConfiguratorOpener.openDefault(); // the home screen's AR entry
    // Starts the screen the opener asked for. Screens.run(2000) then lets it work before the
    // export file is checked.
    final Activity screen = Screens.startNext();
    Screens.run(2000);
    assertTrue(ConfiguratorController.getPriceService().getSceneController().exportFile.get().exists());
    // The tap targets the displayed marker URL, while the started intent's data is compared with
    // getMarkerUrl, so the two strings may differ.
    Screens.tap(screen, DataLayer.version().getDisplayedMarkerUrl());
    assertEquals(DataLayer.version().getMarkerUrl(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
  }
}
