/*
 * Unchecked exception for a parsing failure that keeps both a message and the underlying cause.
 */
package com.talrerel.osmose.core.exception;

/** A parsing error. */
public final class ParsingException extends RuntimeException {
  public ParsingException() {}

  public ParsingException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}
