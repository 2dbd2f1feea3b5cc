/*
 * Because the ordinal is persisted, reordering or inserting constants changes what stored choices
 * mean.
 */
package com.talrerel.osmose.core.model.enums.project;

/** Orders of the project list; the preference stores the ordinal. */
public enum ProjectSorting {
  DATE,
  DATE_INVERSED,
  NAME,
  NAME_INVERSED,
  PRICE,
  PRICE_INVERSED
}
