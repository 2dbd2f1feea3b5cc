package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.db.DataLayer;

import java.util.Map;

/**
 * Service to wrap API calls for Analytics services.
 */
public interface AnalyticsService {

    @SuppressWarnings("WeakerAccess")
    enum AnalyticsAction {
        ACCESSORY("accessory"),
        BOOKMARK_ADDED("bookmark_added"),
        BOOKMARK_REMOVED("bookmark_removed"),
        DATASHEET("datasheet"),
        /**
         * Each key is the string reported as the action or variant of a hit.
         */
        MODE_360("360"),
        MODE_AR("AR"),
        MODE_FREEZE("freeze"), MODE_FREEZE_PRECOMPUTED("freezePrecomputed"),
        SHADE("shade"),
        THEME("theme");

        final String analyticsKey;

        AnalyticsAction(final String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }

    /**
     * The event corresponding to the desired action.
     */
    @SuppressWarnings("WeakerAccess")
    enum AnalyticsEvent {
        CREATE_PROJECT("createProject"),
        PRODUCT_SEARCH("productSearch"),
        SEND_CART("sendCart"),
        SEND_WEB_FORM("sendWebForm"),
        SEND_QUOTE("sendQuote"),
        SHARE_SCREENSHOT("shareScreenshot"),
        START("start");

        final String analyticsKey;

        AnalyticsEvent(final String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }

    /**
     * IDs of the custom dimensions that will be sent when a hit occurs.
     */
    @SuppressWarnings("WeakerAccess")
    enum AnalyticsField {
        /**
         * The numbers are custom dimension indexes used as keys in AnalyticsHit.customDimensions;
         * changing one moves the data to another dimension.
         */
        PRODUCT_ID(1), LABEL_BIS(2), REFERENCE(3), USER_ID(4);

        final int actionId;

        AnalyticsField(final int actionId) {
            this.actionId = actionId;
        }
    }

    /**
     * The category to which a hit is related.
     */
    @SuppressWarnings("WeakerAccess")
    enum AnalyticsScope {
        APPLICATION("application"), CONFIGURATOR("configurator"), PRODUCT("product");

        public final String analyticsKey;

        AnalyticsScope(final String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }

    /**
     * A hit intended for analytical purposes.
     */
    final class AnalyticsHit {

        /**
         * Generic fields.
         */
        public Optional<String> action = Optional.absent();
        public Optional<String> category = Optional.absent();
        public Optional<String> label = Optional.absent();
        public Optional<String> variant = Optional.absent();

        /**
         * Custom fields.
         */
        public final Map<Integer, String> customDimensions = Maps.newHashMap();

        public Optional<Long> value = Optional.absent();

        /**
         * Every hit built here reads the current user through DataLayer, so it must only be
         * created once the data layer is initialized.
         */
        public AnalyticsHit() {
            // We keep the user ID as a custom dimension on every hit that we send.
            final Optional<String> currentUserId = DataLayer.userInfos().getUserId();
            // When no user is known, the USER_ID dimension is left out instead of being sent
            // empty.
            if (currentUserId.isPresent()) {
                customDimensions.put(AnalyticsField.USER_ID.actionId, currentUserId.get());
            }
        }
    }

    /**
     * Receives an absent value as well, for example when the user changes to none.
     */
    void setUserId(final Optional<String> id);

    void sendHit(final AnalyticsHit hit);

    /**
     * @param category Category of the event.
     * @param label Label associated with the event.
     * @param reportingAction Variant of the event.
     * @param structuredName Name of the article as we want it to appear in reports.
     * @param actualName Actual name of the article.
     */
    void sendEvent(final String category, final String label, final String reportingAction, final String structuredName,
                   final String actualName);

    /**
     * Timing hits carry their duration in value and the action key in variant.
     */
    void sendTimingHit(final AnalyticsHit hit);

    /**
     * @param category Category of the event.
     * @param label Label associated with the event.
     * @param reportingAction Variant of the event.
     * @param structuredName Name of the article as we want it to appear in reports.
     * @param actualName Actual name of the article.
     */
    void sendTiming(final String category, final String label, final String reportingAction, final String structuredName,
                    final String actualName);
}
