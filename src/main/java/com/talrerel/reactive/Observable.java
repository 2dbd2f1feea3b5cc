/*
 * A source that observers subscribe to, getting back a handle.
 */
package com.talrerel.reactive;

public interface Observable<T> {
    Disposable subscribe(Observer<T> observer);
}
