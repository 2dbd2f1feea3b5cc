/*
 * Unchecked exception that carries only a message, never a cause.
 */
package com.talrerel.osmose.core.exception2;

public final class CoreException extends RuntimeException {

  public CoreException(final String s) {
    super(s);
  }
}
