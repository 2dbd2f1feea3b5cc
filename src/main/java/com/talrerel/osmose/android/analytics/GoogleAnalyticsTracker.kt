/*
 * Sends analytics hits through Google Analytics trackers held in a list in the companion object.
 * The constructor fills that list, and a check makes it throw IllegalStateException if the list
 * already holds trackers. Each tracker gets the app name, package id, version code and the same
 * reporting and privacy flags. Event and timing hits are built from the present fields of an
 * AnalyticsHit and sent to every tracker. The opt-out applies to the whole GoogleAnalytics
 * instance.
 */
package com.talrerel.osmose.android.analytics

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.core.analytics.AnalyticsService
import java.util.Locale

class GoogleAnalyticsTracker(appContext: Context) : AnalyticsTracker.AnalyticsListener, AnalyticsService {

    companion object {
        /**
         * The list lives in the companion object, so it outlasts any instance. Its emptiness is
         * the only guard against a second construction.
         */
        @JvmStatic val trackers: MutableList<Tracker> = Lists.newArrayList<Tracker>()
    }

    init {
        check(trackers.isEmpty()) {
            "Android analytics have already been created. You can only create one instance"
        }

        // Get tracker.
        val analytics = GoogleAnalytics.getInstance(appContext)
        // Asks the library to dispatch hits it has stored locally before the trackers are created.
        analytics.dispatchLocalHits()
        trackers.add(analytics.newTracker("UA-XXXXXXXX-X"))
        // A second tracker is added only when this resource is not blank, so the list holds one or
        // two trackers.
        val analyticsKey = appContext.getString(R.string.external_analytics_key)
        if (!analyticsKey.isNullOrBlank()) {
            trackers.add(analytics.newTracker(analyticsKey))
        }

        for (googleTracker in trackers) {
            googleTracker.setAppName(appContext.getString(R.string.app_name))
            googleTracker.setAppId(appContext.packageName)
            // Falls back to version 1 when the package info cannot be read
            val version: Int = try {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                1
            }

            // The version code becomes decimal text in the default locale, for example 42 gives
            // "42".
            val formattedVersion = String.format(Locale.getDefault(), "%d", version)
            googleTracker.setAppVersion(formattedVersion)
            googleTracker.enableExceptionReporting(true)
            googleTracker.enableAdvertisingIdCollection(true)
            googleTracker.enableAutoActivityTracking(true)
            googleTracker.setAnonymizeIp(true)
            googleTracker.setUseSecure(true)
        }
    }

    /**
     * The opt-out is set on the shared GoogleAnalytics instance, so it covers all trackers.
     * Passing trackingAllowed false sets opt-out to true.
     */
    override fun onTrackingChanged(appContext: Context, trackingAllowed: Boolean) =
        GoogleAnalytics.getInstance(appContext).setAppOptOut(!trackingAllowed)

    /**
     * An absent user id sets "&uid" to null on each tracker.
     */
    override fun setUserId(userId: Optional<String>) =
        trackers.forEach { googleTracker ->
            googleTracker.set("&uid", userId.orNull())
        }

    /**
     * Does nothing. Events are sent through sendHit instead.
     */
    override fun sendEvent(itemCategory: String, productId: String, viewMode: String, itemId: String, itemName: String) = Unit

    /**
     * Only the fields whose Optional is present are copied into the builder. build() is called
     * once per tracker on the same builder.
     */
    override fun sendHit(eventData: AnalyticsService.AnalyticsHit) {
        val event = HitBuilders.EventBuilder()
        if (eventData.action.isPresent) event.setAction(eventData.action.get())
        if (eventData.category.isPresent) event.setCategory(eventData.category.get())
        if (eventData.label.isPresent) event.setLabel(eventData.label.get())
        if (eventData.value.isPresent) event.setValue(eventData.value.get())
        eventData.customDimensions.forEach { (id, value) -> event.setCustomDimension(id, value) }
        trackers.forEach { googleTracker ->
            googleTracker.send(event.build())
        }
    }

    /**
     * Does nothing. Timings are sent through sendTimingHit instead.
     */
    override fun sendTiming(itemCategory: String, productId: String, viewMode: String, itemId: String, itemName: String) = Unit

    /**
     * The hit's variant maps to the timing variable, and its action is not used for timings.
     */
    override fun sendTimingHit(eventData: AnalyticsService.AnalyticsHit) {
        val timingEvent = HitBuilders.TimingBuilder()
        if (eventData.category.isPresent) timingEvent.setCategory(eventData.category.get())
        if (eventData.label.isPresent) timingEvent.setLabel(eventData.label.get())
        if (eventData.value.isPresent) timingEvent.setValue(eventData.value.get())
        if (eventData.variant.isPresent) timingEvent.setVariable(eventData.variant.get())
        eventData.customDimensions.forEach { (id, value) -> timingEvent.setCustomDimension(id, value) }
        trackers.forEach { googleTracker ->
            googleTracker.send(timingEvent.build())
        }
    }

}
