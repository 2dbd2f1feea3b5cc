/*
 * Drives the settings screen of the launched app under Robolectric. Each test opens the screen
 * from the home drawer through openSettings and taps entries by their label, read from string
 * resources. It then checks what the app kept in Preferences, the token manager, the data caches
 * or the data layer. Tests that restart through the splash screen pair Screens.startNext with
 * Screens.awaitNext to wait until home is shown. State that lasts for the whole process, such as
 * the default time zone and the STORE_MODE preference, is put back in a finally block so the next
 * test starts from the defaults.
 */
package com.talrerel.osmose.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.view.NavigationItem.NavigationType;
import com.talrerel.osmose.core.cache.DownloadState;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The settings screen, opened from the home screen's drawer, and the About screen it leads to. */
public class SettingsScreenTest extends RunningAppTest {

  /**
   * Used to resolve entry labels from string resources, so taps follow the app's own texts rather
   * than copies of them.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private static Activity openSettings() throws Exception {
    // Each call launches a new home screen and returns the settings activity its drawer started,
    // so no test reuses another test's activity.
    return Screens.openFromDrawer(AppLauncher.launch(), NavigationType.SETTINGS);
  }

  /** A setting's switch stores the choice. */
  @Test
  public void helpSwitchStoresTheChoice() throws Exception {
    final Activity settings = openSettings();
    // The current value is read first so the assertion holds whatever the preference starts as: a
    // tap on true must leave false, and a tap on false must leave true.
    final boolean help = Preferences.isHelpEnabled();
    Screens.tap(settings, app.getString(R.string.general_help));
    assertEquals(!help, Preferences.isHelpEnabled());
  }

  /** Logging out wipes the credentials, the token and the cache; the app starts over. */
  @Test
  public void logoutWipesCredentialsTokenAndCache() throws Exception {
    final Activity settings = openSettings();
    Screens.tap(settings, app.getString(R.string.logout));
    // Answers the logout confirmation; without it nothing is wiped and no splash screen is
    // started.
    Screens.confirm();
    assertTrue(Screens.startNext() instanceof SplashScreenActivity);
    // Gives the splash screen's work two seconds of scheduler time before the wiped state is
    // checked.
    Screens.run(2000);
    assertFalse(Preferences.getLogin().isPresent());
    assertNull(ApiClient.getTokenManager().token);
    // The required data set, queried with the flag true, must report EMPTY, so no cached catalogue
    // outlives the logout.
    assertEquals(DownloadState.EMPTY, DataCaches.getDatabaseCaches().getState(DataRequirement.REQUIRED, true));
    Screens.confirm(); // the terms of use, asked again as on a first start
    assertEquals(HomeActivity.class.getName(), Screens.awaitNext());
  }

  /**
   * "Update the catalogue", once a furniture changed on the server, brings its new name and
   * price through the splash screen, then home.
   */
  @Test
  public void updateRefreshesTheCatalogueThenShowsHome() throws Exception {
    final Activity settings = openSettings();
    // Edits the fake server's first "furnitures" entry in place. The lookup of id 1000 at the end
    // assumes this is that entry, so reordering the fixture breaks the test.
    final Map<String, Object> table = (Map<String, Object>) ((List<?>) AppLauncher.server.catalogue.get("furnitures")).get(0);
    table.put("name", "Table Oslo II");
    table.put("price", 319L);
    // The stamp is in seconds: the millisecond clock divided by 1000.
    table.put("updated_at", System.currentTimeMillis() / 1000);
    // With the last update time cleared, the non-null check after the update shows that the update
    // ran and stored a new time.
    Preferences.setLastCacheUpdate(null);
    Screens.tap(settings, app.getString(R.string.update_catalog));
    Screens.confirm();
    assertTrue(Screens.startNext() instanceof SplashScreenActivity);
    assertEquals(HomeActivity.class.getName(), Screens.awaitNext());
    assertNotNull(Preferences.getLastCacheUpdate());
    // The app retries a failed update by itself: the update reports no error.
    assertEquals(List.of(), ShadowLog.getLogsForTag("TalrerelError"));
    final Furniture furniture = DataLayer.furnitures().getFurniture(1000L);
    assertEquals("Table Oslo II", furniture.name());
    // Uses compareTo rather than equals because BigDecimal.equals also compares scale: 319 and
    // 319.00 differ by equals but compare as 0.
    assertEquals(0, new BigDecimal("319").compareTo(furniture.rawPrice(false).get()));
  }

  /**
   * While files are missing, "download the full catalogue" is enabled; it fetches every file
   * through the splash screen, for offline use.
   */
  @Test
  public void fullDownloadLeavesNothingToDownload() throws Exception {
    final Activity settings = openSettings();
    // Before the download, the ALL requirement reports FILES_TO_DOWNLOAD, the state in which the
    // entry checked next is enabled.
    assertEquals(DownloadState.FILES_TO_DOWNLOAD, DataCaches.getDatabaseCaches().getState(DataRequirement.ALL, false));
    assertTrue(Screens.tappable(settings.getWindow().getDecorView(), app.getString(R.string.download_full_catalog)).isEnabled());
    Screens.tap(settings, app.getString(R.string.download_full_catalog));
    Screens.confirm();
    assertTrue(Screens.startNext() instanceof SplashScreenActivity);
    assertEquals(HomeActivity.class.getName(), Screens.awaitNext());
    assertEquals(DownloadState.OK, DataCaches.getDatabaseCaches().getState(DataRequirement.ALL, false));
  }

  /**
   * Store mode, switched on behind the password, restarts the app; the screen is then
   * kept on within opening hours, and the app left idle is restarted.
   */
  @Test
  public void storeModeKeepsTheScreenOnAndRestartsTheIdleApp() throws Exception {
    final TimeZone zone = TimeZone.getDefault();
    // Opening hours are 9:00 to 21:00 local time: the test's local time is about noon.
    final int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    // The offset is in milliseconds, at 3 600 000 per hour. If UTC reads 15:00, the offset is (12
    // - 15) hours, or -10 800 000 ms, so local time reads noon, inside the opening hours whatever
    // hour the test runs.
    TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3_600_000, "Store"));
    try {
      final Activity settings = openSettings();
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // The tap opens the password dialog; its input then gets the password stored for the
      // signed-in user.
      Screens.tap(settings, app.getString(R.string.store_mode));
      ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_password_dialog_input))
          .setText(Preferences.getPassword().get());
      Screens.confirm();
      Screens.run(1000);
      assertTrue(Preferences.getBoolean(app, "STORE_MODE"));
      // Switching store mode on restarts the app, so the next started activity is the splash
      // screen.
      assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

      // A fresh launch is checked because the keep-screen-on flag belongs to the home window, not
      // to the settings activity.
      final Activity home = AppLauncher.launch();
      assertNotEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
      // Pauses home, then advances the main looper by 31 minutes. The idle restart must fire
      // within that time for the splash screen to be the next started activity.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
      assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    } finally {
      // The default time zone is global to the JVM; putting it back keeps the clocks of later
      // tests unchanged.
      TimeZone.setDefault(zone);
      // The preferences keep their read values for the process, which the next test shares.
      Preferences.setBoolean(app, "STORE_MODE", false);
    }
  }

  /** About, opened from the settings, shows a licence's text. */
  @Test
  public void aboutShowsALicence() throws Exception {
    Screens.tap(openSettings(), app.getString(R.string.about));
    final Activity about = Screens.startNext();
    // The About screen lists licences by library name; tapping one shows that licence's text in
    // the file text view checked below.
    Screens.tap(about, "Guava");
    final TextView licence = about.findViewById(R.id.fragment_about_file_text);
    assertTrue(licence.isShown());
    assertTrue(licence.getText().toString().contains("Apache"));
  }
}
