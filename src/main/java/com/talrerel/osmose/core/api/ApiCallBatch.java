/*
 * Holds one batch of API calls for a single endpoint and URL, with its cache settings, and works
 * out how many progress steps the batch and each call count for. Calls are kept twice: a flat list
 * that only replaceCalls rebuilds, and a per-type map that only addCall fills. totalSteps adds up
 * steps per listed type, and stepsFor reads the per-call shares that addCall spreads over a type's
 * calls.
 */
package com.talrerel.osmose.core.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache.DatabaseCache;
import com.talrerel.osmose.core.model.enums.api.APIEndpoint;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.enums.api.ApiType;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class ApiCallBatch implements Serializable {

    /**
     * Flat list of calls: replaceCalls clears and refills it, and totalSteps reads its size.
     */
    public final List<ApiCall> calls = Lists.newArrayList();

    public final List<ApiType> types = Lists.newArrayList();
    /**
     * Calls grouped by type, in the order addCall received them. A type's list is created on its
     * first call, and positions in it are the indexes stepsFor looks up.
     */
    public final Map<ApiType, List<ApiCall>> callsByType = Maps.newHashMap();

    public final APIEndpoint endpoint;
    public final String url;
    public final boolean ignoreCache;
    public final String description;
    public final String label;

    public final ApiCall rootCall;

    final DatabaseCache.CacheType cachePolicy;

    public ApiCallBatch(DatabaseCache.CacheType policy, APIEndpoint endpoint, String url, boolean ignoreCache, String label, String description, ApiCall apiCall) {
        this.cachePolicy = policy;
        this.endpoint = endpoint;
        this.url = url;
        this.ignoreCache = ignoreCache;
        this.label = label;
        this.description = description;
        this.rootCall = apiCall;
    }

    /**
     * Replaces the flat call list with plain GET calls of the TALREREL type; callsByType is left
     * as it was.
     */
    final void replaceCalls(List<String> stringCalls) {
        this.calls.clear();
        for (String url : stringCalls) {
            this.calls.add(new ApiCall(ApiType.TALREREL, ApiCallMode.GET, url, null, null));
        }
    }

    final void removeCallsOf(ApiType type) {
        this.callsByType.remove(type);
    }

    /**
     * Appends the call to its type's group. When updateSteps is set, it also spreads the type's
     * uiSteps over every call now in that group and stores each share by index in the type's
     * preCalculatedSteps map.
     */
    final void addCall(ApiCall call, boolean updateSteps) {
        List<ApiCall> calls = this.callsByType.get(call.type);
        if (calls == null) {
            calls = Lists.newArrayList();
            this.callsByType.put(call.type, calls);
        }
        calls.add(call);
        if (updateSteps) {
            double stepGap;
            final int steps = call.type.uiSteps();
            final Map<Integer, Integer> stepsMap = call.type.preCalculatedSteps();
            // Zero UI steps leaves no shares, and stepsFor then returns zero for such calls.
            if (calls.isEmpty() || steps == 0) {
                stepsMap.clear();
                return;
            }
            final int callCount = calls.size();
            stepGap = (double)steps / (double) callCount;
            double currentStep = 0;
            // Each call gets the rise in the floored running total, so shares are whole numbers.
            // For 3 steps over 2 calls the gap is 1.5, giving 1 to the first call and 2 to the
            // second.
            for (int i = 0; i < callCount; i++) {
                final int previousSteps = (int) Math.floor(currentStep);
                currentStep += stepGap;
                final int totalSteps = (int) Math.floor(currentStep);
                stepsMap.put(i, totalSteps - previousSteps);
            }
            int totalCallSteps = 0;
            for (Map.Entry<Integer, Integer> step : stepsMap.entrySet()) {
                totalCallSteps += step.getValue();
            }
            // Any difference between the summed map entries and uiSteps goes onto the last call's
            // share, so the shares add up to uiSteps.
            if (totalCallSteps != steps) {
                final int lastIndex = callCount - 1;
                stepsMap.put(lastIndex, stepsMap.get(lastIndex) + (steps - totalCallSteps));
            }
        }
    }

    /**
     * Diffable only when the cache is used, the endpoint supports diffs, and TALREREL is one of
     * the listed types.
     */
    public final boolean isDiffable() {
        if (this.ignoreCache || !this.endpoint.isDiffCompatible()) {
            return false;
        }
        for (ApiType type : this.types) {
            if (type.equals(ApiType.TALREREL)) {
                return true;
            }
        }
        return false;
    }

    public final List<ApiType> getTypes() {
        return types;
    }

    @Override
    public final String toString() {
        return this.endpoint + " with apis : " + this.types;
    }

    public final int totalSteps() {
        int steps = 0;
        for (ApiType type : this.types) {
            switch (type) {
                // An TALREREL batch that bypasses the cache on a cached-JSON endpoint counts one
                // step per call; otherwise it counts as one step.
                case TALREREL: {
                    if (this.ignoreCache && this.endpoint.isCachedJsonCompatible()) {
                        steps += this.calls.size();
                    } else {
                        steps += 1;
                    }
                } break;
                default:
                    steps += type.uiSteps();
            }
        }
        return steps;
    }

    /**
     * Returns the share addCall stored for this call, found by its position in its type's group.
     * If the type has no group, no steps, or no entry at that index, the type's full uiSteps is
     * returned instead. A call not in its group has index -1, so it also gets the full uiSteps.
     */
    public final int stepsFor(ApiCall apiCall) {
        // Each TALREREL call always counts as one step.
        if (apiCall.type.equals(ApiType.TALREREL)) {
            return 1;
        }
        final int steps = apiCall.type.uiSteps();
        final List<ApiCall> callsOfType = this.callsByType.get(apiCall.type);
        if (callsOfType == null || callsOfType.isEmpty() || steps == 0) {
            return steps;
        }

        final Integer step = apiCall.type.preCalculatedSteps().get(callsOfType.indexOf(apiCall));
        if (step == null) {
            return steps;
        }
        return step;
    }
}
