package com.talrerel.osmose.core.exception;

/** Error thrown when something cannot be found. */
public class NotFoundException extends BaseException {
  /**
   * Leaves the message null.
   */
  public NotFoundException() {}

  public NotFoundException(final String message) {
    super(message);
  }
}
