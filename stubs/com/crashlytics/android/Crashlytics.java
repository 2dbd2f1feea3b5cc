// Stand-in for Crashlytics (com.crashlytics.sdk.android, a crash-report service): records what it is given
// in memory and in the log, so a run can read the crash notes back.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Crashlytics {
    public static final List<String> logs = new ArrayList<>();
    public static final List<Throwable> exceptions = new ArrayList<>();

    public static void log(String message) {
        logs.add(message);
        // Also writes the message to the log, which Crashlytics' log(String) does not.
        Log.i("Crashlytics", message);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.e("Crashlytics", "logged exception", throwable);
    }

    private Crashlytics() {}
}
