/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.talrerel.osmose.core.function;

public interface Action {

  void run();
}
