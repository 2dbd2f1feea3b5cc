// Stand-in for ARCore's CameraNotAvailableException (com.google.ar:core, a device SDK not served here).
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
