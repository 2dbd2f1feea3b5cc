/*
 * Declares a single query for whether an item is currently checked.
 */
package com.talrerel.osmose.android.util;

public interface Checkable {
  public boolean isChecked();
}
