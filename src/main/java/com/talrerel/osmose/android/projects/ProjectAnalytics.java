/*
 * Adds no members of its own, only extending AnalyticsTracker.AnalyticsListener.
 */
package com.talrerel.osmose.android.projects;

import com.talrerel.osmose.android.analytics.AnalyticsTracker;

public interface ProjectAnalytics extends AnalyticsTracker.AnalyticsListener {}
