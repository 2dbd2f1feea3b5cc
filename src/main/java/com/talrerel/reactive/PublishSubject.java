/*
 * A subject that does not replay, so observers get only values published after they subscribe.
 */
package com.talrerel.reactive;

public final class PublishSubject<T> extends Subject<T> {
    @Override
    protected final void onSubscribe(Observer<T> observer) {}

    public final void publish(T value){
        // Throws IllegalStateException once the subject has been disposed, via emit.
        emit(value);
    }
}
