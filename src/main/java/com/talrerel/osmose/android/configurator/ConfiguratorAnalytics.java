/*
 * Declares no members, only extending AnalyticsTracker.AnalyticsListener under its own name.
 */
package com.talrerel.osmose.android.configurator;

import com.talrerel.osmose.android.analytics.AnalyticsTracker;

public interface ConfiguratorAnalytics extends AnalyticsTracker.AnalyticsListener { }
