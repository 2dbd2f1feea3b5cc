/*
 * Base for subjects that push values to a list of observers and release them on dispose.
 * Subclasses decide what a new observer receives through onSubscribe and push values through emit.
 */
package com.talrerel.reactive;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class Subject<T> implements Disposable, Observable<T> {
    private List<Observer<T>> observers = Lists.newArrayList();
    private boolean disposed;
    private boolean terminated;

    @Override
    public final Disposable subscribe(final Observer<T> observer) {
        // The list is copied on each change instead of being edited in place, so an emit that is
        // looping over the old list is not disturbed by observers subscribing or unsubscribing
        // during the loop.
        List<Observer<T>> listCopy = Lists.newArrayList(observers);
        listCopy.add(observer);
        observers = listCopy;

        // Runs after the observer is added, so a replay reaches it in time.
        onSubscribe(observer);

        return new Disposable() {
            @Override
            public final void dispose() {
                List<Observer<T>> listCopy = Lists.newArrayList(observers);
                // Removes one occurrence, so an observer subscribed twice needs both handles
                // disposed to stop receiving values.
                listCopy.remove(observer);
                observers = listCopy;
            }
        };
    }

    protected abstract void onSubscribe(Observer<T> observer);

    protected final void emit(T value) {
        // Emitting after dispose throws IllegalStateException.
        Preconditions.checkState(!terminated && !disposed);
        for (Observer<T> observer : observers) {
            observer.onNext(value);
        }
    }

    @Override
    public void dispose() {
        // A second dispose returns early, so disposing twice is a no-op.
        if (disposed) return;
        Preconditions.checkState(!terminated);
        terminated = true;
        disposed = true;

        // Dropping the list releases every observer at once.
        observers = Lists.newArrayList();
    }
}
