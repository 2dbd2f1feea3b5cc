/*
 * Enumerates the two kinds a home slide can take.
 */
package com.talrerel.osmose.core.model.enums.home_slides;

/** Kind of a home slide. */
public enum HomeSlideType {
  HOMEPAGE,
  TREND
}
