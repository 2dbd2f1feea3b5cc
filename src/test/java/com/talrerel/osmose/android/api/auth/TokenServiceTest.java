/*
 * Signs the ApiClient in against a local CatalogueServer and checks its TokenManager in four
 * cases. A stored login gets a token that opens user_info.json, and an expired token is refreshed
 * exactly once. A wrong password fails with its login and a 401 in the message. A password
 * containing a plus sign survives the form encoding. A token the server rejects is dropped, so the
 * next call signs in again. The server starts once per class on a free port, and its URL reaches
 * the client through the osmose.api.url system property. Each test re-initializes Preferences and
 * ApiClient and clears the held token.
 */
package com.talrerel.osmose.android.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.exception.UnsupportedException;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.enums.api.ApiType;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;
import com.talrerel.stubserver.CatalogueServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The API client signs in at the stand-in server's /oauth/token and refreshes its token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenServiceTest {

    /**
     * Shared by every test: started once before the class and stopped after it.
     */
    private static CatalogueServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CatalogueServer();
        // start(0) lets the server pick a free port and returns it. The property is set before any
        // test's ApiClient.init runs.
        System.setProperty("osmose.api.url", "http://localhost:" + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void init() {
        Preferences.init(RuntimeEnvironment.getApplication());
        ApiClient.init(RuntimeEnvironment.getApplication());
        // With no token held, the first accessToken() of each test signs in with the stored
        // credentials rather than reusing another test's token.
        ApiClient.getTokenManager().token = null;
    }

    @Test
    public void theStoredLoginGetsATokenThatIsRefreshedOnceExpired() throws Exception {
        Preferences.setCredentials("store", "store");
        final ApiClient.TokenManager tokens = ApiClient.getTokenManager();

        // No token is held yet, so this call signs in with "store"/"store".
        final String first = tokens.accessToken();
        // The token opens the server's calls to the user it was given for.
        final ApiCall call = new ApiCall(ApiType.TALREREL, ApiCallMode.GET, "user_info.json", null, null);
        assertEquals("store", new JSONObject(ApiClient.execute(call)).getJSONObject("user").getString("username"));

        // The same refresh token, expired now: the next call refreshes it.
        tokens.token = new AccessToken(0L, "bearer", tokens.token.refreshToken, first);
        // The token now has expiry 0 but keeps the old refresh token. accessToken() must therefore
        // fetch a new value, and the second call must return that same value, so the refreshed
        // token is kept and not refreshed again.
        final String refreshed = tokens.accessToken();
        assertNotEquals(first, refreshed);
        assertEquals(refreshed, tokens.accessToken());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // The expected message carries the login and the status, as "demo (401)".
        Preferences.setCredentials("demo", "wrong");
        try {
            ApiClient.getTokenManager().accessToken();
            fail("signed in with a wrong password");
        } catch (final UnsupportedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("demo (401)"));
        }
    }

    /** A password with a plus sign signs in as typed: the form sends it encoded. */
    @Test
    public void aPasswordWithAPlusSignSignsIn() throws Exception {
        // Builds a private data directory holding the shared catalogue from stubs/server-data and
        // a users.json with one user whose password contains '+'. Plain form decoding would read
        // that '+' as a space.
        final Path data = Files.createTempDirectory("users");
        Files.copy(Paths.get("stubs/server-data/catalogue.json"), data.resolve("catalogue.json"));
        Files.write(data.resolve("users.json"),
                "[{\"id\":3,\"username\":\"anna\",\"password\":\"sel+poivre\",\"catalogs\":[1]}]"
                        .getBytes(StandardCharsets.UTF_8));
        // A second server with its own data, on its own free port.
        final CatalogueServer own = new CatalogueServer(data);
        final String url = System.getProperty("osmose.api.url");
        // The property is swapped so that the re-init below points the client at the second
        // server. The finally block restores the class server's URL so later tests still reach it.
        System.setProperty("osmose.api.url", "http://localhost:" + own.start(0));
        try {
            // Re-initialized after the swap so the client picks up the new URL.
            ApiClient.init(RuntimeEnvironment.getApplication());
            Preferences.setCredentials("anna", "sel+poivre");
            final ApiCall call = new ApiCall(ApiType.TALREREL, ApiCallMode.GET, "user_info.json", null, null);
            assertEquals("anna", new JSONObject(ApiClient.execute(call)).getJSONObject("user").getString("username"));
        } finally {
            own.stop();
            System.setProperty("osmose.api.url", url);
        }
    }

    /** A token that the server refuses before its time (revoked) is dropped: the next call signs in again. */
    @Test
    public void aRefusedTokenIsReplacedOnTheNextCall() throws Exception {
        Preferences.setCredentials("store", "store");
        final ApiClient.TokenManager tokens = ApiClient.getTokenManager();
        tokens.accessToken();
        // Keeps the real refresh token and an expiry of 3600, so the client sees no reason to
        // refresh. It sends the unknown access string as it is, and the server refuses it.
        tokens.token = new AccessToken(3600L, "bearer", tokens.token.refreshToken, "revoked");
        final ApiCall call = new ApiCall(ApiType.TALREREL, ApiCallMode.GET, "user_info.json", null, null);
        try {
            ApiClient.execute(call);
            fail("the server took a revoked token");
        } catch (final UnsupportedException e) {
            // Only the status is checked here, with no login in the expected text.
            assertTrue(e.getMessage(), e.getMessage().contains("(401)"));
        }
        // The refused token was discarded, so this same call signs in afresh and succeeds as
        // "store".
        assertEquals("store", new JSONObject(ApiClient.execute(call)).getJSONObject("user").getString("username"));
    }
}
