package com.talrerel.osmose.core.model.data;

/** Wrapper around a single {@link String}. */
public final class NamedString {
  public final String value;

  /**
   * The value is stored as given, including null, and can never be reassigned.
   */
  public NamedString(final String value) {
    this.value = value;
  }
}
