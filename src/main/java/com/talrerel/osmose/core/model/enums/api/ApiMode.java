/*
 * Enumerates the two catalogue sources a download can be configured against.
 */
package com.talrerel.osmose.core.model.enums.api;

/** Which API the catalogue is downloaded from. */
public enum ApiMode {
  TALREREL,
  HOME_BY_ME
}
