package com.talrerel.osmose.core.exception;

/** Chained exception that allows to chain exceptions and display a custom message */
public final class ChainedException extends RuntimeException {
  /**
   * Leaves the message and cause null, so unwrapping stops here.
   */
  public ChainedException() {}

  public ChainedException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
