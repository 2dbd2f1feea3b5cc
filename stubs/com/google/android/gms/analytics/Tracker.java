/*
 * Stand-in for Google Analytics' Tracker (a tracking service not to be had here): keeps its fields
 * and the hits it is given in memory, dropping them while the app has opted out; nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void send(Map<String, String> params) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> hit = new HashMap<>(fields);
            hit.putAll(params);
            hits.add(hit);
        }
    }

    public void setAppName(String name) {
        set("&an", name);
    }

    public void setAppId(String id) {
        set("&aid", id);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    /**
     * Ignored here; the real tracker then reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    /**
     * Ignored; the real tracker then sends a screen view for each started activity.
     */
    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : "0");
    }

    public void setUseSecure(boolean useSecure) {
    }
}
