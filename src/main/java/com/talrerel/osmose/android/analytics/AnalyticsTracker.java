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

import io.branch.referral.ag;

/**
 * Sends Analytics Hits to Google Analytics on behalf of the Osmose application.
 */
public final class AnalyticsTracker implements AnalyticsService {

    /**
     * Receives the combined tracking state whenever refreshTracking recomputes it.
     */
    public interface AnalyticsListener {
        void onTrackingChanged(final Context c, final boolean enabled);
    }

    /**
     * Set by the constructor; stays null until the first tracker is built, and refreshTracking
     * then only updates the Branch state.
     */
    private static AnalyticsTracker instance;

    private final GoogleAnalyticsTracker trackers;
    private final Optional<ProjectAnalytics> projectAnalytics;
    private final Optional<ConfiguratorAnalytics> configuratorAnalytics;

    /**
     * Registers itself as the shared instance before refreshTracking runs, so the new trackers get
     * the current state at once.
     */
    AnalyticsTracker(final Context c) {
        instance = this;
        this.trackers = new GoogleAnalyticsTracker(c);
        this.projectAnalytics = Optional.absent();
        this.configuratorAnalytics = Optional.absent();
        refreshTracking(c);
    }

    /**
     * Tracking is on only when both the build resource and the user's ANALYTICS_STATE preference
     * allow it.
     */
    public static void refreshTracking(final Context c) {
        final boolean trackingEnabled = Preferences.getBoolean2(c, "ANALYTICS_STATE");
        boolean enabled = c.getResources().getBoolean(R.bool.is_analytics_enabled) && trackingEnabled;

        // Mirrors the tracking state into the Branch SDK, wiping its stored session data when tracking is disabled.
        io.branch.referral.c_2 branch = io.branch.referral.c_2.a();
        // The Branch controller stores the inverse flag, so enabled true is stored as false.
        boolean disableTracking = !enabled;
        ag trackingController = branch.p_2;
        Context branchContext = branch.e;
        // Does Branch work only when the stored flag actually changes, so repeated calls do not
        // clear data again.
        if (trackingController.a != disableTracking) {
            trackingController.a = disableTracking;
            // Clears each stored Branch session and referral value and resets the strong match
            // time to 0.
            if (disableTracking) {
                io.branch.referral.c_2.a().g.e();
                io.branch.referral.p.a(branchContext);
                io.branch.referral.p.i();
                io.branch.referral.p.a("bnc_session_id", "bnc_no_value");
                io.branch.referral.p.a("bnc_link_click_id", "bnc_no_value");
                io.branch.referral.p.a("bnc_link_click_identifier", "bnc_no_value");
                io.branch.referral.p.a("bnc_app_link", "bnc_no_value");
                io.branch.referral.p.a("bnc_install_referrer", "bnc_no_value");
                io.branch.referral.p.a("bnc_google_play_install_referrer_extras", "bnc_no_value");
                io.branch.referral.p.a("bnc_google_search_install_identifier", "bnc_no_value");
                io.branch.referral.p.a("bnc_external_intent_uri", "bnc_no_value");
                io.branch.referral.p.a("bnc_external_intent_extra", "bnc_no_value");
                io.branch.referral.p.a("bnc_session_params", "bnc_no_value");
                io.branch.referral.p.a("bnc_branch_strong_match_time", 0L);
            } else if (io.branch.referral.c_2.a() != null) {
                io.branch.referral.c_2 currentBranch = io.branch.referral.c_2.a();
                if (currentBranch.h != 0) {
                    currentBranch.h = 0;
                    currentBranch.g.e();
                }
                currentBranch.a(currentBranch.a((io.branch.referral.c_2.e_2) null), null);
            }
            // Persists the new flag in both branches, after the data above has been handled.
            io.branch.referral.p.a(branchContext);
            io.branch.referral.p.a("bnc_tracking_state", Boolean.valueOf(disableTracking));
        }

        // Listeners are only reached once an instance exists; the optional ones are skipped when
        // absent, which is always the case from this constructor.
        if (instance != null) {
            instance.trackers.onTrackingChanged(c, enabled);
            if (instance.projectAnalytics.isPresent()) {
                instance.projectAnalytics.c().onTrackingChanged(c, enabled);
            }
            if (instance.configuratorAnalytics.isPresent()) {
                instance.configuratorAnalytics.c().onTrackingChanged(c, enabled);
            }
        }
    }

    /**
     * Sets the screen name on every tracker before each screen view hit, so the hit carries the
     * page key.
     */
    public static void trackScreen(final Page page) {
        for (final Tracker tracker : GoogleAnalyticsTracker.getTrackers()) {
            tracker.set("&cd", page.analyticsKey);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Assumes an instance already exists; calling this before any tracker is built throws on the
     * null instance.
     */
    public static void flushConfigurator() {
        if (instance.configuratorAnalytics.isPresent()) {
            instance.configuratorAnalytics.c();
        }
    }

    @Override
    public final void setUserId(final Optional<String> id) {
        trackers.setUserId(id);
    }

    /**
     * Events and timings passed here are discarded; only hits reach the trackers.
     */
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
     * Each page's analyticsKey is the screen name sent with trackScreen.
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
