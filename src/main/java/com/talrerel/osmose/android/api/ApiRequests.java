/*
 * Builds one-off POST calls from the endpoint settings ApiManager holds and runs them through
 * ApiClient on the io scheduler. Nothing is sent until the returned Completable or Single is
 * subscribed.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.model.enums.api.APIEndpoint;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;

import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/** The single calls the app sends to the server outside the catalogue download. */
public final class ApiRequests {

    private ApiRequests() {
    }

    /** Tells the security endpoint that a full download has finished. */
    public static Completable sendDownloadCompleteEvent() {
        return Completable.fromAction(() -> ApiClient.execute(post(APIEndpoint.SECURITY,
                new JSONObject().put("event", "download_complete").toString())))
                .subscribeOn(Schedulers.io());
    }

    /** Sends a quote to the quote connector and gives the quote id it answers with. */
    public static Single<String> sendCartConnector(Map<String, Object> quote) {
        // The answer is read as a JSON object. If it has no quote_id, getString throws and the
        // Single ends in error.
        return Single.fromCallable(() -> new JSONObject(ApiClient.execute(
                post(APIEndpoint.QUOTE_CONNECTOR, new JSONObject(quote).toString()))).getString("quote_id"))
                .subscribeOn(Schedulers.io());
    }

    private static ApiCall post(APIEndpoint endpoint, String body) {
        // Type, url and headers are copied from the endpoint's root call. Only the mode changes to
        // POST, and the body is added.
        ApiCall call = ApiManager.getApiInfo(endpoint).rootCall;
        return new ApiCall(call.type, ApiCallMode.POST, call.url, call.headers, body);
    }
}
