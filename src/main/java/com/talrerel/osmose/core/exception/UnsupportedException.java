/*
 * Unchecked exception taking an optional message; isExactType compares classes exactly, so
 * subclass instances yield false.
 */
package com.talrerel.osmose.core.exception;

public class UnsupportedException extends RuntimeException {
  public UnsupportedException() {
    super();
  }

  public UnsupportedException(final String message) {
    super(message);
  }

  public static boolean isExactType(final Throwable throwable) {
    return throwable.getClass().equals(UnsupportedException.class);
  }
}
