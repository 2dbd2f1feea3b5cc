package com.talrerel.osmose.core.exception;

/** Exception thrown when something is in the wrong state. */
public class InvalidStateException extends BaseException {
  /**
   * Leaves the message null.
   */
  public InvalidStateException() {}

  public InvalidStateException(final String message) {
    super(message);
  }
}
