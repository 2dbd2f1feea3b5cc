/*
 * A subject that keeps its latest value and replays it to each new observer right after
 * subscribing.
 */
package com.talrerel.reactive;

public final class BehaviorSubject<T> extends Subject<T> {
    /**
     * Separates "no value yet" from a stored null: new BehaviorSubject(null) replays null, while
     * the no-argument constructor replays nothing.
     */
    private boolean hasValue;
    private T value;

    public BehaviorSubject(){
        this(null, false);
    }

    public BehaviorSubject(T value){
        this(value, true);
    }

    private BehaviorSubject(T initial, boolean value){
        this.hasValue = value;
        this.value = initial;
    }

    @Override
    public final void dispose() {
        super.dispose();
        value = null;
        hasValue = false;
    }

    @Override
    protected final void onSubscribe(Observer<T> observer) {
        if(hasValue){
            observer.onNext(value);
        }
    }

    public final void setValue(T value){
        this.value = value;
        // The value is stored before emitting, so observers that subscribe during the emit receive
        // the new value.
        hasValue = true;
        emit(value);
    }
}
