/*
 * Writes credentials, a boolean flag, an int and the last cache update through Preferences and
 * reads them back. It also checks that an empty login reads as absent and that writing an
 * unregistered key throws IllegalArgumentException. init binds Preferences to the current
 * Robolectric application before each test.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's settings are stored and read back through Preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    private Context context;

    @Before
    public void init() {
        context = RuntimeEnvironment.getApplication();
        Preferences.init(context);
    }

    @Test
    public void storedValuesAreReadBack() {
        // A fixed instant, so the value read back can be compared with equals.
        final Date update = new Date(1_700_000_000_000L);
        Preferences.setCredentials("anna", "secret");
        // The flag is read once as false before it is written, so the later read shows that the
        // write replaces the earlier value.
        assertFalse(Preferences.getBoolean(context, "ANTIALIAS_ACTIVATION"));
        Preferences.setBoolean(context, "ANTIALIAS_ACTIVATION", true);
        Preferences.setInt(context, "CONFIGURATION_MAX_COUNT", 7);
        Preferences.setLastCacheUpdate(update);

        assertEquals("anna", Preferences.getLogin().get());
        assertEquals("secret", Preferences.getPassword().get());
        // The value read before the write was cached: the write replaces it.
        assertTrue(Preferences.getBoolean(context, "ANTIALIAS_ACTIVATION"));
        assertEquals(7, Preferences.getInt(context, "CONFIGURATION_MAX_COUNT"));
        assertEquals(update, Preferences.getLastCacheUpdate());

        // Clearing the credentials empties the login. The flag is also set back to false.
        Preferences.clearCredentials();
        Preferences.setBoolean(context, "ANTIALIAS_ACTIVATION", false);
        assertFalse(Preferences.getLogin().isPresent());
    }

    @Test
    public void anEmptyLoginCountsAsNone() {
        // Empty strings are stored, but both login and password read back as absent Optionals.
        Preferences.setCredentials("", "");
        assertFalse(Preferences.getLogin().isPresent());
        assertFalse(Preferences.getPassword().isPresent());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownKeyIsRefused() {
        // Only registered keys are accepted, and "NO_SUCH_KEY" is not one of them.
        Preferences.setBoolean(context, "NO_SUCH_KEY", true);
    }
}
