package com.talrerel.reactive;

/**
 * Source of values that Observers can subscribe to.
 */
public interface Observable<T> {
    Disposable2 subscribe(Observer<T> observer);
}
