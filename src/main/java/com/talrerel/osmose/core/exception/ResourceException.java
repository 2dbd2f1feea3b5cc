/*
 * Unchecked exception for a resource error, with an optional message and, in the two-argument
 * form, a cause.
 */
package com.talrerel.osmose.core.exception;

/** A resource error. */
public final class ResourceException extends RuntimeException {
  public ResourceException() {}

  public ResourceException(final String message) {
    super(message);
  }

  public ResourceException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}
