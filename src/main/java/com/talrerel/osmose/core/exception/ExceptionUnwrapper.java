package com.talrerel.osmose.core.exception;

import java.util.concurrent.ExecutionException;

/** Helper class to unwrap nested exceptions. */
public final class ExceptionUnwrapper {

  /**
   * Unwraps an exception to reveal the actual error. Given an exception, if said exception is a
   * {@link RuntimeException} or an {@link ExecutionException} with a cause, it will return the
   * underlying throwable instead, going deeper until an exception that is neither is found. The
   * returned throwable should be inspected to determine what actually happened.
   *
   * @param throwable The exception to unwrap.
   * @return The unwrapped exception, as outlined above.
   */
  public static Throwable unwrap(Throwable throwable) {
    // Compares exact classes, so subclasses of RuntimeException such as IllegalStateException stop
    // the loop and are returned as they are.
    Class<?> type = throwable.getClass();
    // Stops when there is no cause, so a bare RuntimeException comes back itself; a null argument
    // throws NullPointerException.
    while ((type.equals(RuntimeException.class) || type.equals(ExecutionException.class))
        && throwable.getCause() != null) {
      // Example: RuntimeException(ExecutionException(IOException)) unwraps to the IOException.
      throwable = throwable.getCause();
      type = throwable.getClass();
    }
    return throwable;
  }
}
