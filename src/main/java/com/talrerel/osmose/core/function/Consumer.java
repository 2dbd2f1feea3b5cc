package com.talrerel.osmose.core.function;

/** Function object that act upon contravariant type T. */
public interface Consumer<T> {

  /** * Execute something on object of type T. */
  void accept(T arg);
}
