// Stand-in for ARCore's UnavailableDeviceNotCompatibleException (com.google.ar:core, a device SDK not served here).
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {
}
