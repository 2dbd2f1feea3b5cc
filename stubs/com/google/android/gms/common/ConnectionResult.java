/* Stand-in for Play Services' ConnectionResult (not to be had here): the status code the app checks. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
