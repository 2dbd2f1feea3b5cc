package com.talrerel.osmose.android.presentation.activity;

/** Determines a listener for receiving count updates */
public interface CountListener {

  /**
   * Both callbacks receive the value after the change, not the size of the change.
   */
  void onIncrement(int newValue);

  void onDecrement(int newValue);
}
