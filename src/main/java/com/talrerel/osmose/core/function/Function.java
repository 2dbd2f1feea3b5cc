package com.talrerel.osmose.core.function;

/**
 * Single-argument function returning a result of type R.
 */
public interface Function<T, R> {
  /** * Execute something on object of type T and return a result. */
  R apply(T t);
}
