/*
 * Reports whether the device has a connected network by asking the platform connectivity service
 * for its active network. A missing service or no active network both give false.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class ConnectivityUtils {

    /**
     * @return true when the device has a connected network.
     */
    public static boolean isConnected(final Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private ConnectivityUtils() {}
}
