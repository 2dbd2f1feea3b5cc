package com.talrerel.osmose.core.exception;

/** Exception for something that has expired. */
public final class ExpiredException extends RuntimeException {
  /**
   * Leaves the message null.
   */
  public ExpiredException() {}

  public ExpiredException(final String message) {
    super(message);
  }
}
