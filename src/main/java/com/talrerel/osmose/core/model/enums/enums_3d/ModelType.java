/*
 * Constants are lowercase, so name() and toString() yield lowercase strings.
 */
package com.talrerel.osmose.core.model.enums.enums_3d;

/** Kind of a part in a configuration. */
public enum ModelType {
  furniture,
  accessory,
  shade
}
