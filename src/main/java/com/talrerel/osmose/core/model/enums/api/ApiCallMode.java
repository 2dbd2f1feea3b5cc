/*
 * Lists the HTTP methods an API call can use, plus one offline mode.
 */
package com.talrerel.osmose.core.model.enums.api;

/** How an API call is made; FAKE calls reach no server. */
public enum ApiCallMode {
  GET,
  POST,
  FAKE
}
