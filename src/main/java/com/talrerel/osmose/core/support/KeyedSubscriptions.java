/*
 * Groups RxJava disposables under arbitrary keys so that the subscriptions tied to one key, or to
 * every key, can be disposed together. Callers either append to a key's group or replace the whole
 * group. Disposing a key also forgets it, so a later add starts a fresh list.
 */
package com.talrerel.osmose.core.support;

import com.google.common.collect.Lists;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyedSubscriptions {
    private final Map<Object, List<Disposable>> subscriptions = new HashMap<>();

    public final void replaceSubscription(Object key, Disposable subscription) {
        // Replacing first disposes each still-active disposable of the key, then reuses the
        // emptied list, so the key ends up holding only the new subscription.
        List<Disposable> subscriptionsOfItem = subscriptions.get(key);
        if (subscriptionsOfItem != null) {
            for (Disposable subscriptionOfType : subscriptionsOfItem) {
                if (!subscriptionOfType.isDisposed()) {
                    subscriptionOfType.dispose();
                }
            }
            subscriptionsOfItem.clear();
        } else {
            subscriptionsOfItem = Lists.newArrayList();
        }
        subscriptionsOfItem.add(subscription);
        subscriptions.put(key, subscriptionsOfItem);
    }

    public final void addSubscription(Object key, Disposable subscription) {
        // Adding never disposes anything; a missing key gets a new list stored in the map before
        // the add.
        List<Disposable> subscriptionsOfItem = subscriptions.get(key);
        if (subscriptionsOfItem == null) {
            subscriptionsOfItem = Lists.newArrayList();
            subscriptions.put(key, subscriptionsOfItem);
        }
        subscriptionsOfItem.add(subscription);
    }

    public final void disposeKey(Object key) {
        // Unknown keys are ignored; a known key is disposed and then removed from the map.
        if (subscriptions.containsKey(key)) {
            for (Disposable subscription : subscriptions.get(key)) {
                if (!subscription.isDisposed()) {
                    subscription.dispose();
                }
            }
            subscriptions.remove(key);
        }
    }

    public final void disposeAll() {
        for (List<Disposable> subscriptionsOfType : subscriptions.values()) {
            for (Disposable subscriptionOfType : subscriptionsOfType) {
                if (!subscriptionOfType.isDisposed()) {
                    subscriptionOfType.dispose();
                }
            }
        }
        // The map is emptied after disposal, so the instance stays usable for new keys.
        subscriptions.clear();
    }
}
