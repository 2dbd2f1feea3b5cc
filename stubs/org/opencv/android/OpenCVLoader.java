// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader; OpenCV Manager is an app on a device,
// not on Maven Central): there is no OpenCV Manager here, so initAsync reports INSTALL_CANCELED to the callback,
// as the real loader does when the manager install is declined.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INSTALL_CANCELED);
        return false;
    }
}
