/*
 * Lets a type supply its text label through a single getter.
 */
package com.talrerel.osmose.android.util;

public interface Labeled {
  String getLabel();
}
