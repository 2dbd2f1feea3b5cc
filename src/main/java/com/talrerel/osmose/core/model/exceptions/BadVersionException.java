/*
 * Unchecked exception for data needing a newer app; isBadVersionError returns false for null and
 * true for subclasses.
 */
package com.talrerel.osmose.core.model.exceptions;

/** The server data needs a newer version of the application. */
public class BadVersionException extends RuntimeException {
  public BadVersionException(final String message) {
    super(message);
  }

  public static boolean isBadVersionError(final Throwable throwable) {
    return throwable instanceof BadVersionException;
  }
}
