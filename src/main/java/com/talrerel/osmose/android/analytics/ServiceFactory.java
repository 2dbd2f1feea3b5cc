/*
 * Supplies the core layer with the Android implementations of analytics, options, storage status,
 * files and models, building a new object on the application context for each call. initialize
 * sets up the Branch SDK and the API client. analytics() builds a tracker that calls
 * Branch.getInstance, so initialize belongs before it. onStartupComplete opens the catalog cache
 * and local databases, and their guarded init keeps the first helpers across repeated calls.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;

import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.core.analytics.AnalyticsService;
import com.talrerel.osmose.core.analytics.AppContext;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.database2.DatabaseStatus;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;

import java.io.File;
import io.branch.referral.Branch;

public final class ServiceFactory implements AppContext {

    final Context appContext;

    public ServiceFactory(final Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void initialize() {
        Branch.getAutoInstance(appContext);
        ApiClient.init(appContext);
    }

    /**
     * Each call builds a new AnalyticsTracker, which replaces the static instance that
     * refreshTracking notifies.
     */
    @Override
    public final AnalyticsService analytics() {
        return new AnalyticsTracker(appContext);
    }

    @Override
    public final Scene3dView options() {
        return new ActivityRegistry(this.appContext);
    }

    @Override
    public final DatabaseStatus storage() {
        return new PreferencesConfig(this.appContext);
    }

    @Override
    public final FileApp files() {
        // Prefers the app's external files directory, which is null when shared storage is
        // unavailable. If it is missing and cannot be created, the internal files directory is
        // used instead.
        File baseDirectory = this.appContext.getExternalFilesDir(null);
        if (baseDirectory == null || !baseDirectory.exists()) {
            if (baseDirectory == null || !baseDirectory.mkdirs()) {
                baseDirectory = this.appContext.getFilesDir();
                if (!baseDirectory.exists()) {
                    baseDirectory.mkdirs();
                }
            }
        }
        return new FileStorage(baseDirectory, this.appContext);
    }

    @Override
    public final ModelApp models() {
        return new AndroidModelApp(this.appContext);
    }

    @Override
    public final void onStartupComplete() {
        CatalogCache.init(this.appContext);
        LocalDatabase.init(this.appContext);
    }
}
