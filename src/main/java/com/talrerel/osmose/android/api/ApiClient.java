/*
 * Sends catalogue requests through the application's shared OkHttp client. init fixes the context
 * and the base URL. execute turns an ApiCall into a request, adds its headers and a bearer token
 * from TokenManager, and maps HTTP failures to the app's exceptions. TokenManager caches one token
 * for the whole process and requests or refreshes it on demand; execute discards it on a 401. init
 * must run before the first call, because the token request reads the context for the built-in
 * login.
 */
package com.talrerel.osmose.android.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.auth.AccessToken;
import com.talrerel.osmose.android.api.auth.OAuthRequest;
import com.talrerel.osmose.android.api.auth.TokenService;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.exception.CodedException;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.exception.UnsupportedException;
import com.talrerel.osmose.core.model.enums.api.APIHeader;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * The app's client of the catalogue server. The server's address is a setting: API_BASE_URL in the
 * preferences, else the system property osmose.api.url, else the stand-in server on this machine.
 * Every call carries the OAuth token that the token manager gets with the stored login (or the
 * built-in one) and refreshes when it expires.
 */
public final class ApiClient {

    public static final String BASE_URL_KEY = "API_BASE_URL";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static Context context;
    /**
     * Holds the system property, or its default, until init replaces it with the stored setting.
     */
    private static String baseUrl = System.getProperty("osmose.api.url", "http://localhost:8080");
    private static final TokenManager tokenManager = new TokenManager();

    private ApiClient() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        // Read only at init, so a later change to API_BASE_URL takes effect on the next init.
        baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_URL_KEY,
                System.getProperty("osmose.api.url", "http://localhost:8080"));
    }

    public static TokenManager getTokenManager() {
        return tokenManager;
    }

    /** The call's URL: a path is taken relative to the server's address, a full URL as it is. */
    public static String urlOf(String path) {
        // A path such as catalog/items goes after the base URL and a slash; any string containing
        // :// is used unchanged.
        return path.contains("://") ? path : baseUrl + "/" + path;
    }

    /** Makes the call with the user's token and returns the body of its answer. */
    public static String execute(ApiCall call) {
        Request.Builder request = new Request.Builder().url(urlOf(call.url));
        if (call.mode == ApiCallMode.POST) {
            // Any mode other than POST goes out as OkHttp's default GET. A POST without parameters
            // sends an empty JSON object.
            request.post(RequestBody.create(JSON, call.postParameters == null ? "{}" : call.postParameters));
        }
        if (call.headers != null) {
            for (Map.Entry<String, APIHeader> header : call.headers.entrySet()) {
                // The value depends on the header's kind. APPLICATION_JSON gives the JSON media
                // type, and any other kind gives the current time in whole seconds; for example,
                // 12345 ms gives 12.
                request.header(header.getKey(), header.getValue() == APIHeader.APPLICATION_JSON
                        ? "application/json" : String.valueOf(System.currentTimeMillis() / 1000));
            }
        }
        try {
            // The token is fetched inside the try, so its IOException and JSONException become
            // NetworkException, just like transport errors.
            request.header("Authorization", "Bearer " + tokenManager.accessToken());
            try (Response response = TalrerelApplication.httpClient.newCall(request.build()).execute()) {
                // Clearing the cached token makes the next accessToken call request a new one
                // instead of refreshing the refused one.
                if (response.code() == 401) {
                    tokenManager.token = null;
                    throw new UnsupportedException(call.url + " refused the token (401)");
                } else if (response.code() >= 400) {
                    // Any other code from 400 up, such as 404 or 500, becomes a CodedException
                    // carrying that code.
                    throw new CodedException(response.code(), call.url + " failed (" + response.code() + ")");
                }
                // try-with-resources closes the response once the whole body has been read as a
                // string.
                return response.body().string();
            }
        } catch (IOException e) {
            throw new NetworkException(e);
        } catch (JSONException e) {
            throw new NetworkException(e);
        }
    }

    /** Holds the OAuth token: fetched with the login on first use, refreshed once expired. */
    public static final class TokenManager {

        /**
         * Volatile, so a reset by execute on another thread is seen by the next accessToken call.
         */
        public volatile AccessToken token;

        /**
         * Synchronized, so concurrent callers wait for a single request or refresh. Callers block
         * during that network call.
         */
        public synchronized String accessToken() throws IOException, JSONException {
            if (token == null) {
                token = TokenService.requestToken(request());
            } else if (token.isExpired()) {
                token = TokenService.refreshToken(token, request());
            }
            return token.accessToken;
        }

        /**
         * Built from the current preferences on every request and refresh, so a login stored after
         * the first token is used from the next one. The password grant type sends the login and
         * password in the token request.
         */
        private static OAuthRequest request() {
            OAuthRequest.Builder builder = new OAuthRequest.Builder(
                    Preferences.getLogin().or(context.getString(R.string.default_login)),
                    Preferences.getPassword().or(context.getString(R.string.default_password)),
                    null, null, baseUrl);
            builder.grantType = "password";
            return builder.build();
        }
    }
}
