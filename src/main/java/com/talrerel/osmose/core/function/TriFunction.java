/*
 * Single-method function type mapping three arguments to one result.
 */
package com.talrerel.osmose.core.function;

public interface TriFunction<T1, T2, T3, R> {
  R apply(T1 t1, T2 t2, T3 t3);
}
