/*
 * Checks the subjects in this package. A BehaviorSubject hands its latest value to a new
 * subscriber and stops delivering once the subscription is disposed. A disposed PublishSubject
 * throws IllegalStateException when published to, disposing twice is expected not to throw, and an
 * observer may dispose the subject during its own notification.
 */
package com.talrerel.reactive;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SubjectTest {
    @Test
    public void behaviorSubjectReplaysLatestValueUntilUnsubscribed() {
        BehaviorSubject<String> selection = new BehaviorSubject<>("none");
        selection.setValue("chair");
        List<String> seen = new ArrayList<>();
        // The subscriber receives "chair" at once, the latest value, and not the initial "none".
        Disposable subscription = selection.subscribe(seen::add);
        selection.setValue("table");
        subscription.dispose();
        // "lamp" is sent after the subscription is disposed, so it must not reach the list.
        selection.setValue("lamp");
        assertEquals(List.of("chair", "table"), seen);
    }

    @Test(expected = IllegalStateException.class)
    public void publishingAfterDisposeFails() {
        PublishSubject<Integer> clicks = new PublishSubject<>();
        clicks.dispose();
        clicks.publish(1);
    }

    @Test
    public void disposingASubjectTwiceIsANoOp() {
        BehaviorSubject<String> selection = new BehaviorSubject<>("chair");
        selection.dispose();
        selection.dispose();
    }

    @Test
    public void observerMayDisposeTheSubjectWhileNotified() {
        PublishSubject<Integer> clicks = new PublishSubject<>();
        List<Integer> seen = new ArrayList<>();
        clicks.subscribe(value -> {
            seen.add(value);
            // The subject is disposed from inside its own notification, and publish must still
            // return normally having delivered 1.
            clicks.dispose();
        });
        clicks.publish(1);
        assertEquals(List.of(1), seen);
    }
}
