/*
 * Runs the home screen against a server whose catalogue carries a tutorial video, then checks that
 * the video shows first, that skipping it clears the video flag, and that the home hint follows.
 * Before the class's tests run, a temporary data folder is built from the stubs with the
 * catalogue's version text extended by a video URL. The folder's path is passed to the server
 * through a system property that is set before AppLauncher.startServer and cleared after the
 * server stops. Hint flags are reset before each test, as a first start would find them.
 */
package com.talrerel.osmose.android.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The tutorial video, with a catalogue that has one: the stand-in server's data plus a
 * video URL in its version (Robolectric's media player is told the video's length).
 */
public class TutorialVideoTest extends RunningAppTest {

  @BeforeClass
  public static void startServer() throws IOException {
    final Path data = Files.createTempDirectory("server-data");
    final Path stubData = Paths.get("stubs/server-data").toAbsolutePath();
    // users.json is copied, while the files folder is linked in place, so the server serves the
    // stub files without duplicating them.
    Files.copy(stubData.resolve("users.json"), data.resolve("users.json"));
    Files.createSymbolicLink(data.resolve("files"), stubData.resolve("files"));
    // The replace matches the exact text "version": 6, with its comma. If the stub's version or
    // spacing differs, nothing is replaced, the catalogue has no video, and the fragment assertion
    // below fails.
    Files.write(data.resolve("catalogue.json"), new String(Files.readAllBytes(stubData.resolve("catalogue.json")),
        StandardCharsets.UTF_8).replace("\"version\": 6,", "\"version\": 6, \"video_url\": \"{base}/files/tutorial.mp4\",")
        .getBytes(StandardCharsets.UTF_8));
    // The property must be set before startServer, because it is the only way the data folder's
    // path reaches the server.
    System.setProperty("stubserver.data", data.toString());
    AppLauncher.startServer();
  }

  @AfterClass
  public static void stopServer() {
    AppLauncher.stopServer();
    // Clearing the property keeps later test classes from starting their server on this temporary
    // folder.
    System.clearProperty("stubserver.data");
  }

  /** The hints' flags are cached for the process: the test starts as a first start does. */
  @Before
  public void firstStart() {
    Preferences.resetScreenHelp();
  }

  /** The catalogue's tutorial video shows first on the home screen and plays; skipping it leads to the help. */
  @Test
  public void tutorialVideoPlaysAndSkipsToTheHelp() throws Exception {
    // Robolectric's media player has to know a source's media info before it can prepare it. This
    // gives every source a duration of 10 000 ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    final FragmentActivity home = (FragmentActivity) AppLauncher.launch();
    assertNotNull(home.getSupportFragmentManager().findFragmentByTag("VideoFragmentTag"));
    assertEquals(View.VISIBLE, home.findViewById(R.id.video_fragment_surface_view).getVisibility());

    home.findViewById(R.id.video_fragment_skip).performClick();
    // The fragment is removed some time after the skip click, so the test polls for up to 20 s
    // until the tag no longer resolves.
    assertTrue(Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("VideoFragmentTag") == null, 20_000));

    // Skipping clears the video's flag and leads straight to the home hint, which is checked next.
    assertFalse(Preferences.isEnabled("HOME_SCREEN_VIDEO_ID"));
    assertNotNull(home.findViewById(R.id.showcase_main_text));
  }
}
