/*
 * Enumerates the application's internal directory kinds, one constant per storage role.
 */
package com.talrerel.osmose.core.model.enums.application;

/** Represents the internal directories that the application will use. */
public enum DirectoryType {
  CACHE,
  USER_CAPTURE,
  USER_CAPTURE_MASK,
  PROJECT_SCREENSHOT,
  TEMP
}
