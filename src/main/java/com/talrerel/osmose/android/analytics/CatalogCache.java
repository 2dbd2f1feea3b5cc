/*
 * Keeps one process-wide SQLite helper for the caches schema in "catalog_cache.db", created lazily
 * by init from the application context at version 107 with foreign keys left off.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;

import com.talrerel.osmose.core.database2.DataProviderHolder;

public final class CatalogCache extends DatabaseHelper {

    private static CatalogCache instance;

    public static void init(final Context c) {
        if (instance == null) {
            instance = new CatalogCache(c.getApplicationContext());
        }
    }

    private CatalogCache(final Context c) {
        super(c, DataProviderHolder.getCachesAccess(), "catalog_cache.db", 107, false);
    }
}
