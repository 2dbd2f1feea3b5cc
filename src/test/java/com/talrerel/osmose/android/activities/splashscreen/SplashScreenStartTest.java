package com.talrerel.osmose.android.activities.splashscreen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.TestApplication;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the launcher activity, started as the manifest declares it, reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SplashScreenStartTest {

  @BeforeClass
  public static void startServer() throws IOException {
    AppLauncher.startServer();
  }

  @AfterClass
  public static void stopServer() {
    AppLauncher.stopServer();
  }

  @Test
  public void launcherReachesHomeScreen() throws Exception {
    final Activity screen = AppLauncher.launch();
    assertEquals("HomeActivity", screen.getClass().getSimpleName());
  }
}
