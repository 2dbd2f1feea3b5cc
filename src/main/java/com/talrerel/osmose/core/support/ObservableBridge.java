/*
 * Bridges the project's own Observable type into an RxJava Flowable and supplies a transformer
 * that flattens a stream of lists into their items. The bridge subscribes to the source
 * immediately and relays its values through one shared subject, and cancelling disposes that
 * source subscription.
 */
package com.talrerel.osmose.core.support;

import com.talrerel.reactive.Disposable;
import com.talrerel.reactive.Observable;
import com.talrerel.reactive.Observer;

import io.reactivex.functions.Function;
import io.reactivex.FlowableTransformer;

import java.util.Iterator;
import java.util.List;

public final class ObservableBridge {
    public static <T> io.reactivex.Flowable<T> fromSubscribable(Observable<T> observable) {
        // The source is subscribed here, not when the Flowable is subscribed, and a PublishSubject
        // drops values that arrive before anyone subscribes downstream.
        final io.reactivex.subjects.PublishSubject subject = io.reactivex.subjects.PublishSubject.create();
        final Disposable disposable = observable.subscribe(
            new Observer<T>() {
                @Override
                public final void onNext(T t) {
                    subject.onNext(t);
                }
            }
        );
        io.reactivex.Flowable flowable = subject.toFlowable(io.reactivex.BackpressureStrategy.BUFFER);
        io.reactivex.functions.Action onCancel = disposable::dispose;
        // The cancel hook sits above observeOn, so any one subscriber cancelling disposes the
        // single source subscription all subscribers share; items are delivered on the computation
        // scheduler.
        return flowable.doOnCancel(onCancel).observeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    public static final class FlattenListTransformer<DOWN> implements FlowableTransformer<List<DOWN>, DOWN> {
        @Override
        public final org.reactivestreams.Publisher<DOWN> apply(io.reactivex.Flowable<List<DOWN>> lists) {
            return lists.flatMap(
                new Function() {
                    @Override
                    public final Object apply(Object items) {
                        // Each list becomes an inner Flowable that emits its items in order and
                        // removes each one after emitting it, so [a, b, c] is left empty once a,
                        // b, c have gone out; cancelling stops early and leaves the rest in the
                        // list.
                        final List downs = (List) items;
                        return io.reactivex.Flowable.create(
                            emitter -> {
                                try {
                                    Iterator pulledItems = downs.iterator();
                                    while (pulledItems.hasNext() && !emitter.isCancelled()) {
                                        emitter.onNext(pulledItems.next());
                                        pulledItems.remove();
                                    }
                                } catch (Exception error) {
                                    if (!emitter.isCancelled()) {
                                        emitter.onError(error);
                                    }
                                }
                                if (!emitter.isCancelled()) {
                                    emitter.onComplete();
                                }
                            },
                            io.reactivex.BackpressureStrategy.BUFFER
                        );
                    }
                }
            );
        }
    }
}
