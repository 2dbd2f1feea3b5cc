/*
 * Lazily creates one process-wide helper for the storage schema in "local_database.db" at version
 * 35, with foreign keys and recursive triggers enabled on each writable open.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;

import com.talrerel.osmose.core.database2.DataProviderHolder;

public final class LocalDatabase extends DatabaseHelper {

    private static LocalDatabase instance;

    static void init(final Context c) {
        if (instance == null) {
            instance = new LocalDatabase(c.getApplicationContext());
        }
    }

    private LocalDatabase(final Context context) {
        super(context, DataProviderHolder.getStorageAccess(), "local_database.db", 35, true);
    }
}
