/*
 * Answers the core layer's database status questions from Android state: the store-mode flag from
 * saved preferences, display and cache-age limits from app resources, and cached-JSON use from
 * test settings when they exist. requiresFullDownload stays true until a last cache update has
 * been recorded. clearSession drops the saved credentials and the API token held in memory. The
 * application context is kept so the object is not tied to an activity.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.database2.DatabaseStatus;

public final class PreferencesConfig implements DatabaseStatus {

    private final Context context;

    PreferencesConfig(final Context c) {
        this.context = c.getApplicationContext();
    }

    @Override
    public final boolean isStoreMode() {
        return Preferences.getBoolean(this.context, "STORE_MODE");
    }

    @Override
    public final boolean hideEmptyCategories() {
        return this.context.getResources().getBoolean(R.bool.hide_empty_categories);
    }

    @Override
    public final boolean hideProjects() {
        return this.context.getResources().getBoolean(R.bool.hide_projects);
    }

    @Override
    public final long daysBeforeOutdatedCache() {
        return this.context.getResources().getInteger(R.integer.days_before_outdated_cache);
    }

    @Override
    public final long daysBeforeCacheRefreshSuggestion() {
        return this.context.getResources().getInteger(
            R.integer.days_before_cache_refresh_suggestion
        );
    }

    @Override
    public final boolean useCachedJson() {
        // Installed test settings take precedence over the resource value.
        if (TalrerelApplication.hasTestSettings()) {
            return TalrerelApplication.testSettings().useCachedJson();
        }
        return this.context.getResources().getBoolean(R.bool.use_cached_json);
    }

    @Override
    public final boolean requiresFullDownload() {
        return Preferences.getLastCacheUpdate() == null;
    }

    @Override
    public final void clearSession() {
        Preferences.clearCredentials();
        ApiClient.getTokenManager().token = null;
    }
}
