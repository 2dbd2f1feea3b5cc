/*
 * Enumerates project search criteria, from names and tags to login and price.
 */
package com.talrerel.osmose.core.model.enums.project;

/** Predefined project search fields. */
public enum SearchField {
  NAME,
  CUSTOMER,
  USER_LOGIN,
  CUSTOM_TAGS,
  PRICE
}
