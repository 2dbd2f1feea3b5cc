package com.talrerel.osmose.android.opencv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrerel.osmose.android.sealy.R;
import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Entry point for OpenCV setup and exposure correction. The static helpers delegate to a single
 * shared instance, because the native method is an instance method.
 */
public class ImgCorrection {
    /** Singleton instance */
    private static final ImgCorrection instance = new ImgCorrection();

    /**
     * Init Open CV
     *
     * @param context   Application context
     * @param onSuccess Callback called on success
     * @param onFailure Callback called on failure
     */
    public static void initOpenCv(Context context, Runnable onSuccess, Runnable onFailure) {
        /* initialise openCv4Android */
        OpenCVLoader.initAsync("3.1.0", context, new LoaderCallbackInterface() {
            @Override
            public void onPackageInstall(int operation, InstallCallbackInterface callback) {
                // The install request code decides which dialog is shown. NEW_INSTALLATION asks
                // whether to install the package, INSTALLATION_PROGRESS asks whether to wait for an
                // installation already in progress, and any other code is ignored.
                switch (operation) {
                    case InstallCallbackInterface.NEW_INSTALLATION:
                        AlertDialog dlg = new AlertDialog.Builder(context).create();
                        dlg.setTitle(context.getString(R.string.opencv_dialog_install_title));
                        dlg.setMessage(context.getString(R.string.opencv_dialog_install_message));
                        // Both dialogs are not cancelable, so the user must press a button. This
                        // ensures the loader callback always gets install, wait_install or cancel.
                        dlg.setCancelable(false);

                        dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.opencv_dialog_install_positive), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.install();
                            }
                        });
                        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.opencv_dialog_install_negative), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.cancel();
                            }
                        });
                        dlg.show();
                        break;
                    case InstallCallbackInterface.INSTALLATION_PROGRESS:
                        AlertDialog progressDialog = new AlertDialog.Builder(context).create();
                        progressDialog.setTitle(context.getString(R.string.opencv_dialog_progress_title));
                        progressDialog.setMessage(context.getString(R.string.opencv_dialog_progress_message));
                        progressDialog.setCancelable(false);
                        progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.opencv_dialog_progress_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Waits for the installation already running instead of starting a
                                // new one.
                                callback.wait_install();
                            }
                        });
                        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.opencv_dialog_progress_negative), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.cancel();
                            }
                        });
                        progressDialog.show();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onManagerConnected(int status) {
                // Only SUCCESS loads the native library and reports success. Every other status
                // ends in onFailure, either directly or after the user dismisses a dialog.
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                    /* initialize libs */
                        System.loadLibrary("openCVAndroid");
                        onSuccess.run(); // Success, continue
                        break;
                    // INCOMPATIBLE_MANAGER_VERSION shows a version dialog, and onFailure runs only
                    // after the user presses its button.
                    case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION:
                        AlertDialog versionDialog = new AlertDialog.Builder(context).create();
                        versionDialog.setTitle(context.getString(R.string.opencv_dialog_version_title));
                        versionDialog.setMessage(context.getString(R.string.opencv_dialog_version_message));
                        versionDialog.setCancelable(false);
                        versionDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.opencv_dialog_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onFailure.run();
                            }
                        });
                        versionDialog.show();
                        break;
                    case LoaderCallbackInterface.MARKET_ERROR:
                        AlertDialog failedDialog = new AlertDialog.Builder(context).create();
                        failedDialog.setTitle(context.getString(R.string.opencv_dialog_failed_title));
                        failedDialog.setMessage(context.getString(R.string.opencv_dialog_failed_message));
                        failedDialog.setCancelable(false);
                        failedDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.opencv_dialog_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onFailure.run();
                            }
                        });
                        failedDialog.show();
                        break;
                    // INSTALL_CANCELED fails at once without showing any dialog.
                    case LoaderCallbackInterface.INSTALL_CANCELED:
                        onFailure.run();
                        break;
                    // Any unlisted status falls back to a generic error dialog. That dialog still
                    // ends in onFailure.
                    default:
                        AlertDialog genericDialog = new AlertDialog.Builder(context).create();
                        genericDialog.setTitle(context.getString(R.string.opencv_dialog_generic_title));
                        genericDialog.setMessage(context.getString(R.string.opencv_dialog_generic_message));
                        genericDialog.setCancelable(false);
                        genericDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.opencv_dialog_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onFailure.run();
                            }
                        });
                        genericDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Try to correct image exposure.
     *
     * @param inputPath  Input image path
     * @param outputPath Correct image path
     * @return {@code true} if success else {@code false}
     */
    public static boolean correctExposure(String inputPath, String outputPath) {
        // Depends on initOpenCv having reported success, because the native library is only loaded
        // on that path.
        return instance.exposureCorrection(inputPath, outputPath);
    }

    /**
     * Try to correct image exposure.
     *
     * @param inputPath  Input image path
     * @param outputPath Correct image path
     * @return {@code true} if success else {@code false}
     */
    public native boolean exposureCorrection(String inputPath, String outputPath);
}
