/*
 * Describes one outgoing API request as final type, mode, URL, headers and POST body, plus a
 * mutable payload map for attaching extra data to the call. Equality and hashing cover every
 * field, payload included.
 */
package com.talrerel.osmose.core.model.objects.runtime.api;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.api.APIHeader;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.enums.api.ApiType;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Api call parameters.
 */
public final class ApiCall implements Serializable {

    /**
     * Type of the call.
     */
    public final ApiType type;
    /**
     * Mode for the call.
     */
    public final ApiCallMode mode;
    /**
     * URL for the call.
     */
    public final String url;
    /**
     * HTTP headers.
     */
    public final Map<String, APIHeader> headers;
    /**
     * Body for POST.
     */
    public final String postParameters;
    /**
     * Information that we could reference somewhere else.
     */
    public final Map<String, Object> payload = Maps.newHashMap();

    public ApiCall(
            final ApiType type,
            final ApiCallMode mode,
            final String url,
            final Map<String, APIHeader> headers,
            final String postParameters) {
        this.type = type;
        this.mode = mode;
        // The headers map is stored as passed, so later changes to the caller's map show through
        // this call and its equality.
        this.url = url;
        this.headers = headers;
        this.postParameters = postParameters;
    }

    @Override
    public final boolean equals(final Object options) {
        if (options == null || options.getClass() != ApiCall.class) {
            return false;
        }
        // Fields are compared one at a time and the first difference returns false; payload is
        // compared too, so two calls to the same URL with different payload entries are unequal.
        final ApiCall call = (ApiCall) options;
        if (!CommonUtils.objectsEqual(this.type, call.type)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(this.mode, call.mode)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(this.url, call.url)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(this.headers, call.headers)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(this.postParameters, call.postParameters)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(this.payload, call.payload)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same fields as equals into the hash, keeping equal calls on equal hashes;
        // because payload is included, changing it after the call is stored in a hash-based
        // collection changes its hash.
        int hash = 0;
        hash = CommonUtils.combineHash(hash, this.type);
        hash = CommonUtils.combineHash(hash, this.mode);
        hash = CommonUtils.combineHash(hash, this.url);
        hash = CommonUtils.combineHash(hash, this.headers);
        hash = CommonUtils.combineHash(hash, this.postParameters);
        hash = CommonUtils.combineHash(hash, this.payload);
        return hash;
    }
}
