/*
 * Abstract unchecked base whose subclasses carry an optional message and no cause.
 */
package com.talrerel.osmose.core.exception;

/** Base exception class. */
public abstract class BaseException extends RuntimeException {
  public BaseException() {
    super();
  }

  public BaseException(final String message) {
    super(message);
  }
}
