/*
 * Asks the user for storage and camera runtime permissions and runs a deferred action once the
 * permission is granted. Each request method first drops any callback stored under its request
 * code. If the permission is already held, it returns true so the caller can act at once.
 * Otherwise it stores the callback under the code, starts the system request and returns false.
 * The activity's permission result must then reach onRequestPermissionsResult or its callback
 * variant: on a grant that method runs the stored callback, and on a denial it can show an error
 * crouton. The request codes are the keys linking the two halves.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.function.BiConsumer;

import java.lang.ref.SoftReference;
import java.util.Map;
import android.support.v4.content.ContextCompat;

public final class PermissionRequests {

    /**
     * Callbacks are held softly, so one may be collected before the permission result arrives and
     * then never runs. Only touched from the main thread.
     */
    private static final Map<Integer, SoftReference<Runnable>> pendingCallbacks = Maps.newConcurrentMap();

    /**
     * Only the code used by requestCamera is checked; the QR-code and photo requests store their
     * callbacks under other codes. The entry lasts until a grant for this code removes it or the
     * next requestCamera call clears it.
     */
    @MainThread
    public static boolean isCameraCallbackPending() {
        return pendingCallbacks.containsKey(CAMERA);
    }

    /**
     * The same handling as the callback variant, with no result callback. The return value is true
     * for every request code of this class, whether the permission was granted or denied.
     */
    @MainThread
    public static boolean onRequestPermissionsResult(@Nullable final Activity activity, final int requestCode, final int[] grantResults) {
        return onRequestPermissionsResultWithCallback(activity, requestCode, grantResults, null);
    }

    /**
     * The return value tells the caller whether the code belongs to this class, not whether the
     * permission was granted. On a grant, the result callback gets (true, code) before the stored
     * runnable runs. On a denial it gets (false, code) after any crouton is shown. For example, a
     * granted WRITE_PROJECT result reports (true, 3) and then runs the callback that
     * requestWriteProject stored.
     */
    @MainThread
    public static boolean onRequestPermissionsResultWithCallback(@Nullable final Activity activity, final int requestCode, final int[] grantResults, @Nullable final BiConsumer<Boolean, Integer> callback) {
        // Zero means no message. Every listed code sets a real resource, and the crouton check
        // below also requires a non-zero value.
        @StringRes int errorStringRes = 0;
        boolean showError = false;
        // Codes not listed here leave showError false, so the method returns false and runs no
        // callback for them.
        switch (requestCode) {
            case WRITE_SCREENSHOT:
                errorStringRes = R.string.permission_denied_write_screenshot;
                showError = true;
                break;
            case WRITE_FILE_REPORT:
                errorStringRes = R.string.permission_denied_write_file_report;
                showError = true;
                break;

            case WRITE_PROJECT:
                errorStringRes = R.string.permission_denied_write_project;
                showError = true;
                break;

            case READ_PROJECT:
                errorStringRes = R.string.permission_denied_read_project;
                showError = true;
                break;

            case CAMERA:
                errorStringRes = R.string.permission_denied_camera;
                showError = true;
                break;

            case CAMERA_QRCODE:
                errorStringRes = R.string.permission_denied_camera_qrcode;
                showError = true;
                break;

            case CAMERA_PHOTO:
                errorStringRes = R.string.permission_denied_camera_photo;
                showError = true;
                break;
        }

        // Set only on a grant, so a denial or an unknown code never runs a stored callback.
        SoftReference<Runnable> nextReference = null;
        if (showError) {
            // Only the first result is checked, since each request asks for one permission.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The pending callback is removed only on grant; after a denial it stays until the
                // next request with the same code clears it.
                nextReference = pendingCallbacks.remove(requestCode);
                if (callback != null) {
                    callback.accept(true, requestCode);
                }
            }

            else {
                // The error is shown only when the activity can display a crouton.
                if (activity != null && errorStringRes != 0 && (activity instanceof BaseActivityInterface)) {
                    // The message picked in the switch goes into the error layout, and the built
                    // config is handed to the activity to display.
                    final CroutonBuilder b = new CroutonBuilder().setLayout(R.layout.crouton_error)
                            .setText(activity.getString(errorStringRes));
                    ((BaseActivityInterface) activity).showCrouton(b.config);
                }
                if (callback != null) {
                    callback.accept(false, requestCode);
                }
            }
        }

        // get is called twice; if the referent is collected between the calls the second returns
        // null.
        if (nextReference != null && nextReference.get() != null) {
            nextReference.get()
                    .run();
        }

        // False only for codes not listed in the switch, which lets the caller pass those results
        // on to other handlers.
        return showError;
    }

    /**
     * Asks the platform whether the app currently holds the permission. Every request method uses
     * the answer to choose between returning true and starting a request.
     */
    private static boolean hasPermission(final Activity activity, final String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request codes serve both as keys of the pending map and as the codes given to the system, so
     * each must differ from the others. The switch in the result handler maps each code to its
     * denial message.
     */
    public static final int WRITE_SCREENSHOT = 1;

    /**
     * The callback is stored only when a request is actually made. When this returns true, the
     * caller acts itself and no callback is kept.
     */
    @MainThread
    public static boolean requestWriteScreenshot(final Activity activity, final Runnable callback) {
        // Any earlier callback for this code is dropped first, so a grant never runs a stale
        // callback.
        pendingCallbacks.remove(WRITE_SCREENSHOT);
        // Returns true when the caller may proceed now; false means the callback will run later,
        // and only if permission is granted.
        if (hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        }
        else {
            pendingCallbacks.put(WRITE_SCREENSHOT, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, PermissionRequests.WRITE_SCREENSHOT);
            return false;
        }
    }

    /**
     * Uses the same write-storage permission as the screenshot and project requests but has its
     * own code, so its pending callback and denial message stay separate.
     */
    public static final int WRITE_FILE_REPORT = 2;

    /**
     * The same flow as the screenshot request, applied to the file report.
     */
    @MainThread
    public static boolean requestWriteFileReport(final Activity activity, final Runnable callback) {
        pendingCallbacks.remove(WRITE_FILE_REPORT);
        if (hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        }
        else {
            pendingCallbacks.put(WRITE_FILE_REPORT, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, PermissionRequests.WRITE_FILE_REPORT);
            return false;
        }
    }

    /**
     * Extended storage read permission.
     */
    public static final int READ_PROJECT = 4;

    /**
     * The only request here that asks for read-storage rather than write-storage permission.
     * Otherwise it follows the same flow.
     */
    @MainThread
    public static boolean requestReadProject(final Activity activity, final Runnable callback) {
        pendingCallbacks.remove(READ_PROJECT);
        if (hasPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
            return true;
        }
        else {
            pendingCallbacks.put(READ_PROJECT, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, PermissionRequests.READ_PROJECT);
            return false;
        }
    }

    /**
     * Declared after READ_PROJECT but numbered 3; for request codes only distinctness matters.
     */
    public static final int WRITE_PROJECT = 3;

    /**
     * The same flow for writing a project, under its own code.
     */
    @MainThread
    public static boolean requestWriteProject(final Activity activity, final Runnable callback) {
        pendingCallbacks.remove(WRITE_PROJECT);
        if (hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        }
        else {
            pendingCallbacks.put(WRITE_PROJECT, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, PermissionRequests.WRITE_PROJECT);
            return false;
        }
    }

    /**
     * The camera codes are private, so callers reach them only through the request methods and
     * isCameraCallbackPending.
     */
    private static final int CAMERA = 5;

    /**
     * The options are read on every call, so a mode change takes effect on the next request. Any
     * earlier callback for this code is cleared even when the method returns true at once.
     */
    @MainThread
    public static boolean requestCamera(final Activity activity, final Runnable callback) {
        pendingCallbacks.remove(CAMERA);
        // When the options do not require the camera, this reports success without checking the
        // permission.
        if (ConfiguratorController.getOptions()
                .getMode3d().useCamera() && !hasPermission(activity, "android.permission.CAMERA")) {
            pendingCallbacks.put(CAMERA, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.CAMERA" }, CAMERA);
            return false;
        }
        return true;
    }

    private static final int CAMERA_QRCODE = 6;

    /**
     * Camera request for QR codes. It checks the permission alone, ignoring the 3D options, and
     * keeps its callback apart from requestCamera's.
     */
    @MainThread
    public static boolean requestCameraQrCode(final Activity activity, final Runnable callback) {
        pendingCallbacks.remove(CAMERA_QRCODE);
        if (hasPermission(activity, "android.permission.CAMERA")) {
            return true;
        }
        else {
            pendingCallbacks.put(CAMERA_QRCODE, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.CAMERA" }, CAMERA_QRCODE);
            return false;
        }
    }

    private static final int CAMERA_PHOTO = 7;

    /**
     * Camera request for photos: the same flow as the QR-code request, with its own code and
     * denial message.
     */
    @MainThread
    public static boolean requestCameraPhoto(final Activity activity, final Runnable callback) {
        pendingCallbacks.remove(CAMERA_PHOTO);
        if (hasPermission(activity, "android.permission.CAMERA")) {
            return true;
        }
        else {
            pendingCallbacks.put(CAMERA_PHOTO, new SoftReference<>(callback));
            ActivityCompat.requestPermissions(activity, new String[] { "android.permission.CAMERA" }, CAMERA_PHOTO);
            return false;
        }
    }
}
