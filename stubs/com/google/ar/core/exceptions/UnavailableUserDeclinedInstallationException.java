// Stand-in for ARCore's UnavailableUserDeclinedInstallationException (com.google.ar:core, a device SDK not served here).
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
