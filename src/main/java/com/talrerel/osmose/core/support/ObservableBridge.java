package com.talrerel.osmose.core.support;

import com.talrerel.reactive.Disposable2;
import com.talrerel.reactive.Observable;
import com.talrerel.reactive.Observer;

import io.b.d.g_2;
import io.b.d.o;
import io.b.e.e.b.h_2;
import io.b.j_2;

import java.util.Iterator;
import java.util.List;

public final class ObservableBridge {
    /**
     * Relays onNext values into a subject exposed as a buffered Flowable. Only values are
     * forwarded; the source's errors and completion are not relayed.
     */
    public static <T> io.b.f_2<T> fromSubscribable(Observable<T> observable) {
        final io.b.k.a_2 subject = io.b.k.a_2.a();
        final Disposable2 disposable = observable.subscribe(
            new Observer<T>() {
                @Override
                public final void onNext(T t) {
                    subject.onNext(t);
                }
            }
        );
        io.b.f_2 flowable = subject.toFlowable(io.b.a_2.BUFFER);
        // Cancelling downstream disposes the source subscription.
        io.b.d.a_2 onCancel = disposable::dispose;
        io.b.d.f_2 onSubscribe = io.b.e.b.a_2.b();
        o onRequest = io.b.e.b.a_2.g;
        io.b.e.b.b_2.a(onSubscribe, "onSubscribe is null");
        io.b.e.b.b_2.a(onRequest, "onRequest is null");
        io.b.e.b.b_2.a(onCancel, "onCancel is null");
        return io.b.h.a_2.a(new h_2(flowable, onSubscribe, onRequest, onCancel)).a(io.b.j.a_2.a());
    }

    /**
     * Flattens a stream of lists into their items, emitting each one while the emitter is still
     * active.
     */
    public static final class FlattenListTransformer<DOWN> implements j_2<List<DOWN>, DOWN> {
        @Override
        public final org.c.b_2<DOWN> a(io.b.f_2<List<DOWN>> lists) {
            return lists.b(
                new g_2() {
                    @Override
                    public final Object apply(Object items) {
                        final List downs = (List) items;
                        return io.b.f_2.a(
                            emitter -> {
                                try {
                                    Iterator pulledItems = downs.iterator();
                                    while (pulledItems.hasNext() && !emitter.b()) {
                                        emitter.a(pulledItems.next());
                                        // Each item is removed after it is emitted, so the
                                        // incoming list is emptied as it goes. The list must
                                        // therefore be mutable and not shared.
                                        pulledItems.remove();
                                    }
                                } catch (Exception error) {
                                    // Completion is still attempted after an error; it is skipped
                                    // if the error already ended the emitter.
                                    if (!emitter.b()) {
                                        emitter.a(error);
                                    }
                                }
                                if (!emitter.b()) {
                                    emitter.a();
                                }
                            },
                            io.b.a_2.BUFFER
                        );
                    }
                }
            );
        }
    }
}
