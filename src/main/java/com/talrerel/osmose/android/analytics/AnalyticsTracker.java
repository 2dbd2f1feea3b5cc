/*
 * Bridges the app's analytics service to Google Analytics trackers and keeps the Branch SDK and
 * tracking listeners in step with the user's opt-in. Constructing a tracker records it in a static
 * field and then applies the current tracking state at once. This lets the static refreshTracking
 * later push a changed preference to the same trackers without a reference being passed around.
 * Hits and timing hits go to the GoogleAnalyticsTracker owned by the object. trackScreen instead
 * loops over GoogleAnalyticsTracker's static tracker list, so it needs no instance.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.configurator.ConfiguratorAnalytics;
import com.talrerel.osmose.android.projects.ProjectAnalytics;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.analytics.AnalyticsService;

import io.branch.referral.Branch;

/**
 * Sends Analytics Hits to Google Analytics on behalf of the Osmose application.
 */
public final class AnalyticsTracker implements AnalyticsService {

    /**
     * Callback for components that must react when refreshTracking recomputes the tracking switch;
     * it receives the combined resource-and-preference result.
     */
    public interface AnalyticsListener {
        void onTrackingChanged(final Context c, final boolean enabled);
    }

    /**
     * Most recently constructed tracker; refreshTracking reads it, so before any construction only
     * the Branch SDK is updated by a refresh.
     */
    private static AnalyticsTracker instance;

    private final GoogleAnalyticsTracker trackers;
    private final Optional<ProjectAnalytics> projectAnalytics;
    private final Optional<ConfiguratorAnalytics> configuratorAnalytics;

    /**
     * The object is published as instance and its trackers are built before refreshTracking runs,
     * so the refresh at the end reaches this object's own trackers.
     */
    AnalyticsTracker(final Context c) {
        instance = this;
        this.trackers = new GoogleAnalyticsTracker(c);
        this.projectAnalytics = Optional.absent();
        this.configuratorAnalytics = Optional.absent();
        refreshTracking(c);
    }

    public static void refreshTracking(final Context c) {
        final boolean trackingEnabled = Preferences.getBoolean(c, "ANALYTICS_STATE");
        // Tracking is on only when both the build resource allows analytics and the saved
        // preference is true; for example, resource true with preference false gives false, and
        // the same false is sent everywhere below.
        boolean enabled = c.getResources().getBoolean(R.bool.is_analytics_enabled) && trackingEnabled;

        // Mirrors the tracking state into the Branch SDK, wiping its stored session data when tracking is disabled.
        // The Branch controller stores the inverse flag, so enabled true is stored as false.
        boolean disableTracking = !enabled;
        // Branch does its work only when the stored flag actually changes, wiping its stored
        // session data when tracking is disabled.
        Branch.getInstance().disableTracking(disableTracking);

        // Listeners are told only when a tracker has been constructed; each optional listener is
        // called only when present.
        if (instance != null) {
            instance.trackers.onTrackingChanged(c, enabled);
            if (instance.projectAnalytics.isPresent()) {
                instance.projectAnalytics.get().onTrackingChanged(c, enabled);
            }
            if (instance.configuratorAnalytics.isPresent()) {
                instance.configuratorAnalytics.get().onTrackingChanged(c, enabled);
            }
        }
    }

    /**
     * Sets the screen name field "&cd" on every tracker and then sends a screen view. The value
     * stays set on each tracker, so later hits from that tracker carry the same screen name until
     * the next call.
     */
    public static void trackScreen(final Page page) {
        for (final Tracker tracker : GoogleAnalyticsTracker.getTrackers()) {
            tracker.set("&cd", page.analyticsKey);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void flushConfigurator() {
        if (instance.configuratorAnalytics.isPresent()) {
            instance.configuratorAnalytics.get();
        }
    }

    @Override
    public final void setUserId(final Optional<String> id) {
        trackers.setUserId(id);
    }

    @Override
    public final void sendEvent(
        final String category,
        final String action,
        final String label,
        final String sku,
        String value
    ) {
    }

    @Override
    public final void sendHit(final AnalyticsHit h) {
        trackers.sendHit(h);
    }

    @Override
    public final void sendTimingHit(final AnalyticsHit h) {
        trackers.sendTimingHit(h);
    }

    @Override
    public final void sendTiming(
        String category,
        String variable,
        String label,
        String value,
        String name
    ) {
    }

    /**
     * Screen identifiers whose analyticsKey is the lowercase string trackScreen sends as the
     * screen name.
     */
    public enum Page {
        ABOUT("about"),
        CAMERA("camera"),
        CART("cart"),
        CATALOG("catalog"),
        CONFIGURATOR("configurator"),
        FAVORITE("favorite"),
        HOME("home"),
        PRODUCT("product"),
        PROJECTS("projects"),
        QRCODE("qrcode"),
        SETTINGS("settings"),
        SPLASHSCREEN("splashscreen");

        public final String analyticsKey;
        Page(String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }
}
