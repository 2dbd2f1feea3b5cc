/*
 * Unchecked exception for a configuration error, with or without a message, never a cause.
 */
package com.talrerel.osmose.core.exception;

/** A configuration error. */
public final class ConfigurationException extends RuntimeException {
  public ConfigurationException() {}

  public ConfigurationException(final String message) {
    super(message);
  }
}
