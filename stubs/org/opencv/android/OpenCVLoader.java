// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader; OpenCV Manager is an app on a device,
// not on Maven Central): it answers as a device with the manager installed, SUCCESS to the callback on the main
// thread, after which the app loads its own native library (openCVAndroid, built from src/main/cpp on OpenCV).
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OpenCVLoader {
    /**
     * Always posts SUCCESS and ignores the version, unlike OpenCV's loader, which binds to OpenCV
     * Manager.
     */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onManagerConnected(LoaderCallbackInterface.SUCCESS));
        return true;
    }
}
