/*
 * Receives each value pushed by a source, one call per value.
 */
package com.talrerel.reactive;

public interface Observer<T>{
    void onNext(T t);
}
