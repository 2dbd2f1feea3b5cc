/*
 * Two constants; values() returns them in declared order.
 */
package com.talrerel.osmose.core.model.enums.api;

/** Values of the HTTP headers an API call sends. */
public enum APIHeader {
  APPLICATION_JSON,
  TIMESTAMP_UNIX_GMT
}
