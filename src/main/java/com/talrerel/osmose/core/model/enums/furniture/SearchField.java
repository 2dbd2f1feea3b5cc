/*
 * Enumerates furniture search criteria: text fields, three dimension axes and a simple-search
 * entry.
 */
package com.talrerel.osmose.core.model.enums.furniture;

/** Predefined furniture search fields. */
public enum SearchField {
  NAME,
  REFERENCE,
  COLLECTION,
  PROVIDER,
  DIMENSION_X,
  DIMENSION_Y,
  DIMENSION_Z,
  SIMPLE_SEARCH
}
