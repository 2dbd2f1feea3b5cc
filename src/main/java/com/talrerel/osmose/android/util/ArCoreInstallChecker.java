/*
 * Decides whether ARCore can be used on this device and records the result. checkAvailability
 * polls every 200 ms until the answer is no longer transient, then requestInstall asks ARCore to
 * install when the device is supported. onInstallChecked stores the outcome in preferences, sets
 * checked, applies the visualization settings and notifies the AppOpeningManager.
 */
package com.talrerel.osmose.android.util;

import android.util.Log;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.talrerel.osmose.core.analytics.ConfiguratorController;

final class ArCoreInstallChecker {

    private boolean installRequested = true;
    final AppOpeningManager manager;
    boolean checked;
    boolean available;
    boolean installed;
    boolean supported;

    ArCoreInstallChecker(AppOpeningManager manager) {
        this.manager = manager;
    }

    final void checkAvailability() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(manager.activity);
        if (availability.isTransient()) {
            Log.d("ARCore", "Availability is not ready yet !");
            // The retry runs on the manager's handler, so polling continues until ARCore returns a
            // settled availability.
            manager.handler.postDelayed(() -> checkAvailability(), 200L);
        } else {
            supported = availability.isSupported();
            available = true;

            Log.d("ARCore", "This device is " + (supported ? "" : "not ") + "compatible with ARCore");
            requestInstall();
        }
    }

    final void requestInstall() {
        if (supported) {
            Log.d("ARCore", "Start checking ARCore installation state");

            try {
                // installRequested is true only on the first call, so the user is prompted once.
                // Any result other than INSTALLED returns without finishing the check; a later
                // requestInstall call then completes it without prompting again.
                switch (ArCoreApk.getInstance().requestInstall(manager.activity, installRequested)) {
                    default:
                        installRequested = false;
                        return;
                    case INSTALLED:
                        installed = true;
                        onInstallChecked();
                        return;
                }
            } catch (UnavailableUserDeclinedInstallationException | UnavailableDeviceNotCompatibleException ignored) { }
        }

        // Reached for unsupported devices and when the user declines or the device proves
        // incompatible; both cases are recorded as not installed.
        installed = false;
        onInstallChecked();
    }

    final void onInstallChecked() {
        if (supported) {
            Log.d("ARCore", "ARCore is " + (installed ? "" : "not ") + "installed");
        }

        Preferences.setBoolean(manager.activity, "IS_AR_CORE_AVAILABLE", installed);
        checked = true;
        ConfiguratorController.applyVuforiaSettings();
        manager.onArCoreChecked();
    }
}
