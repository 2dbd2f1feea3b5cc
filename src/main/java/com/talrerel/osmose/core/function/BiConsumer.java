package com.talrerel.osmose.core.function;

/**
 * Callback taking two arguments and returning nothing.
 */
public interface BiConsumer<T1, T2> {
  /**
   * Take two arguments.
   * @param arg1 First object.
   * @param arg2 Second object.
   */
  void accept(T1 arg1, T2 arg2);
}
