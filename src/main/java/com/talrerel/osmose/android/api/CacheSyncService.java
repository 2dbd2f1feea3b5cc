/*
 * Chains the steps of one sync: it reads the stored ids and last update, runs an optional removal
 * pass, then runs the calls one after another through concatMapSingle, so their progress arrives
 * in order. Network work starts only on subscription, through Flowable.defer, on the io scheduler.
 * The server time is fetched at most once while Date's cache holds it.
 */
package com.talrerel.osmose.android.api;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.api.ApiCallBatch;
import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.database.ValueMap;
import com.talrerel.osmose.core.model.enums.api.APIEndpoint;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.enums.api.ApiType;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Brings one endpoint's batch from the server into the local cache: each call of the batch is
 * fetched through ApiClient and its JSON handed to ApiManager.syncEndpoint. A diffable batch that
 * was stored before asks only for the rows changed since its last update, and first removes, with
 * their linked rows, the stored rows the server lists as removed or changed since then (the changed
 * ones come again in the diff). Emits the progress steps of each call.
 */
public final class CacheSyncService {

    private CacheSyncService() {
    }

    public static Flowable<Integer> syncObjects(Context context, ApiCallBatch batch, boolean ignoreCacheIfAvailable) {
        // Ignoring the cache, or a batch that is not diffable, means a full download: no stored
        // ids and a last update of 0.
        final boolean diff = !ignoreCacheIfAvailable && batch.isDiffable();
        Single<Pair<List<Long>, Long>> stored = diff ? ApiManager.Companion.getIdsAndLastUpdate(batch.endpoint)
                : Single.just(new Pair<>(new ArrayList<>(), 0L));
        return stored.flatMapPublisher(idsAndDate -> {
            final long since = idsAndDate.second;
            // A last update of 0 means nothing was stored, so there is no since parameter and no
            // removal pass.
            final boolean isRefresh = since > 0L;
            final List<ApiCall> calls = new ArrayList<>(batch.calls);
            // Explicit calls win, then the root call, then the bare url. Example: a url U with
            // last update 1500 becomes U?since=1500 on a refresh.
            if (calls.isEmpty() && batch.rootCall != null) {
                calls.add(batch.rootCall);
            } else if (calls.isEmpty() && batch.url != null) {
                calls.add(new ApiCall(ApiType.TALREREL, ApiCallMode.GET,
                        isRefresh ? batch.url + "?since=" + since : batch.url, null, null));
            }
            final Flowable<Date> date = serverDate();
            // Only the last call gets the server date, and the first and last flags mark the ends
            // of the batch. concatMapSingle waits for each call's Single before starting the next,
            // so calls never overlap.
            Flowable<Integer> steps = Flowable.range(0, calls.size()).concatMapSingle(i ->
                    ApiManager.syncEndpoint(batch.endpoint, calls.get(i), fetch(calls.get(i)),
                            i == calls.size() - 1 ? date : Flowable.<Date>empty(), isRefresh,
                            i == 0, i == calls.size() - 1));
            if (isRefresh && batch.description != null) {
                // andThen runs the removal before any call, so changed rows are gone before the
                // diff brings them back. With stored ids 3 and 7 the query ends in &ids=3,7; with
                // no ids, nothing follows ids=.
                steps = ApiManager.deleteRemoved(batch.endpoint, fetch(new ApiCall(ApiType.TALREREL,
                        ApiCallMode.GET, batch.description + "?since=" + since + "&ids="
                        + Joiner.on(',').join(idsAndDate.first), null, null))).andThen(steps);
            }
            return steps;
        });
    }

    /** The server's time, asked once and then carried forward by Date's cache. */
    private static Flowable<Date> serverDate() {
        return Flowable.defer(() -> {
            // Because of defer, the cache is checked at subscription time, not when serverDate is
            // called.
            Optional<Date> cached = Date.cachedDate();
            if (cached.isPresent()) {
                return Flowable.just(cached.get());
            }
            return fetch(ApiManager.getApiInfo(APIEndpoint.TIME).rootCall).map(time -> {
                Date date = new Date(time.getLong("date"));
                Date.cacheDate(date);
                return date;
            });
        });
    }

    /** The call's answer, one ValueMap per object of a list or one for a single object. */
    static Flowable<ValueMap> fetch(ApiCall call) {
        // A FAKE call never reaches the server and yields no rows.
        if (call.mode == ApiCallMode.FAKE) {
            return Flowable.empty();
        }
        return Flowable.defer(() -> {
            Object json = toJava(new JSONTokener(ApiClient.execute(call)).nextValue());
            List<ValueMap> maps = new ArrayList<>();
            // A JSON array gives one ValueMap per element, and each element is expected to be an
            // object. Any other top-level value is cast as a single object.
            if (json instanceof List) {
                for (Object item : (List<?>) json) {
                    maps.add(new ValueMap((Map<String, Object>) item, true));
                }
            } else {
                maps.add(new ValueMap((Map<String, Object>) json, true));
            }
            return Flowable.fromIterable(maps);
        }).subscribeOn(Schedulers.io());
    }

    /** JSON as maps, lists, strings, booleans and doubles: the values ValueMap converts. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        } else if (json instanceof Number) {
            // Every number becomes a double, so 42 arrives as 42.0 whatever its JSON form.
            return ((Number) json).doubleValue();
        }
        // JSONObject.NULL becomes Java null; strings and booleans pass unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
