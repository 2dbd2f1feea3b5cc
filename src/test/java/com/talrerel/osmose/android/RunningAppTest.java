/*
 * Base class for tests that run the whole app with TestApplication. Through AppLauncher's static
 * methods the CatalogueServer starts before a subclass's first test and stops after its last, and
 * the API URL property is set at that start.
 */
package com.talrerel.osmose.android;

import java.io.IOException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tests that run the app: the stand-in catalogue server runs while a test class runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class RunningAppTest {

  @BeforeClass
  public static void startServer() throws IOException {
    AppLauncher.startServer();
  }

  @AfterClass
  public static void stopServer() {
    AppLauncher.stopServer();
  }
}
