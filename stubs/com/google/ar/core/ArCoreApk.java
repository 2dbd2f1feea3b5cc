// Stand-in for ARCore's ArCoreApk (com.google.ar:core, a device SDK not served here): ARCore counts as supported and installed,
// unless supported is set to false (a device without ARCore).
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();
    public static boolean supported = true;

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return supported ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        // Always INSTALLED without asking the user; ARCore may instead return INSTALL_REQUESTED
        // and start the install flow.
        return InstallStatus.INSTALLED;
    }

    public enum Availability {
        SUPPORTED_INSTALLED,
        UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isTransient() {
            // Never transient; ARCore's UNKNOWN_CHECKING is.
            return false;
        }

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus {
        INSTALLED
    }
}
