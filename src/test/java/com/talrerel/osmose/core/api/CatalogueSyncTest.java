/*
 * Runs the whole first download against a local stub catalogue server and checks what lands in the
 * local database. The test logs in once for a bearer token, then walks the initialisation
 * endpoints in order. For each endpoint it fetches the JSON over HTTP, turns it into rows, and
 * hands them to the API manager's sync. The server date goes only with the last endpoint. The
 * fields carry the server URL and token from the test method into fetch, so fetch works only after
 * both are set.
 */
package com.talrerel.osmose.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrerel.osmose.core.analytics.CoreApp;
import com.talrerel.osmose.core.database.ValueMap;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.enums.api.APIEndpoint;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.enums.api.ApiType;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.stubserver.CatalogueServer;

import io.reactivex.Flowable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CatalogueSyncTest {
  /**
   * One client serves both the login request and every endpoint fetch.
   */
  private final OkHttpClient http = new OkHttpClient();
  /**
   * Set by the test before any fetch; every call URL is appended to it, so it ends with a slash.
   */
  private String base;
  private String token;

  @Test
  public void theCatalogueIsSynchronisedFromTheServerIntoTheLocalDatabase() throws Exception {
    final CatalogueServer server = new CatalogueServer();
    // The URL is built from the port that start returns for the requested port 0.
    base = "http://localhost:" + server.start(0) + "/";
    try {
      // A password-grant form post; only access_token is read from the answer, and fetch sends it
      // as a bearer header.
      token = new JSONObject(http.newCall(new Request.Builder().url(base + "oauth/token").post(new FormBody.Builder()
          .add("grant_type", "password").add("username", "demo").add("password", "demo").build()).build())
          .execute().body().string()).getString("access_token");
      CoreApp.boot();
      // each endpoint the first download walks, in its order, its rows handed to the API manager as they come
      final List<APIEndpoint> endpoints = ApiManager.listInitializationApis();
      // fetch runs its request at once, so the time endpoint is queried here, before the loop, and
      // its rows are mapped to Date from their date field.
      final Flowable<Date> date = fetch(ApiManager.getApiInfo(APIEndpoint.TIME).rootCall).map(t -> new Date(t.getLong("date")));
      for (int i = 0; i < endpoints.size(); i++) {
        final ApiCallBatch batch = ApiManager.getApiInfo(endpoints.get(i));
        // An endpoint without its own root call is fetched with a plain GET on the batch URL.
        final ApiCall call = batch.rootCall != null ? batch.rootCall : new ApiCall(ApiType.TALREREL, ApiCallMode.GET, batch.url, null, null);
        final boolean last = i == endpoints.size() - 1;
        // Only the last endpoint's sync gets the server date; the others get an empty stream.
        // blockingGet makes each endpoint finish before the next one starts.
        ApiManager.syncEndpoint(batch.endpoint, call, fetch(call), last ? date : Flowable.empty(), false, true, true).blockingGet();
      }
    } finally {
      // In finally so the server stops even when login or a sync throws. The asserts below run
      // after it has stopped and read only the local database.
      server.stop();
    }
    // the demo user's two catalogues, with their furniture, priced; the third catalogue isn't his
    assertEquals(2, DataLayer.catalogs().getCatalogs(false).size());
    final Furniture table = DataLayer.furnitures().getFurniture(1000L);
    assertEquals("Table Oslo", table.name());
    // compareTo ignores scale, so a stored 299.0 still matches 299.
    assertEquals(0, new BigDecimal("299").compareTo(table.rawPrice(false).get()));
    assertNull(DataLayer.furnitures().getFurniture(3000L));
  }

  /** The call's JSON answer as the rows the cache tables read (what the app's sync service does). */
  private Flowable<ValueMap> fetch(ApiCall call) throws Exception {
    // Relative call URLs are joined to base, and every request carries the token from the login.
    final Request.Builder request = new Request.Builder().url(base + call.url).header("Authorization", "Bearer " + token);
    // A POST sends the call's post parameters, or an empty body when there are none, with no media
    // type. Any other mode is sent as the builder's default request.
    final Object json = toJava(new JSONTokener(http.newCall(call.mode == ApiCallMode.POST
        ? request.post(okhttp3.RequestBody.create(null, call.postParameters == null ? "" : call.postParameters)).build()
        : request.build()).execute().body().string()).nextValue());
    final List<ValueMap> rows = new ArrayList<>();
    // A JSON array gives one row per element; a lone object is wrapped so it gives a single row.
    for (Object item : json instanceof List ? (List<?>) json : java.util.Collections.singletonList(json)) {
      // Each element must be a JSON object; a scalar element fails this cast with
      // ClassCastException.
      rows.add(new ValueMap((Map<String, Object>) item, true));
    }
    return Flowable.fromIterable(rows);
  }

  /**
   * Recursively turns org.json values into plain maps, lists and doubles, the same shapes the row
   * helper builds.
   */
  private static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      final Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        final String key = keys.next();
        map.put(key, toJava(((JSONObject) json).get(key)));
      }
      return map;
    } else if (json instanceof JSONArray) {
      final List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
      return list;
    } else if (json instanceof Number) {
      // Every number becomes a double, so an id of 7 arrives as 7.0.
      return ((Number) json).doubleValue();
    }
    // JSONObject.NULL becomes a real null. Strings and booleans pass through unchanged.
    return json == JSONObject.NULL ? null : json;
  }
}
