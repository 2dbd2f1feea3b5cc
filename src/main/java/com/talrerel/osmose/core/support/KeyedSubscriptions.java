package com.talrerel.osmose.core.support;

import com.google.common.collect.Lists;

import io.b.b.b_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups disposables under keys so they can be disposed by key or all together. This class is not
 * thread-safe.
 */
public final class KeyedSubscriptions {
    private final Map<Object, List<b_2>> subscriptions = new HashMap<>();

    /**
     * Disposes and drops every subscription under the key, then stores the new one as the only
     * entry.
     */
    public final void replaceSubscription(Object key, b_2 subscription) {
        List<b_2> subscriptionsOfItem = subscriptions.get(key);
        if (subscriptionsOfItem != null) {
            for (b_2 subscriptionOfType : subscriptionsOfItem) {
                if (!subscriptionOfType.isDisposed()) {
                    subscriptionOfType.dispose();
                }
            }
            subscriptionsOfItem.clear();
        } else {
            subscriptionsOfItem = Lists.a();
        }
        subscriptionsOfItem.add(subscription);
        subscriptions.put(key, subscriptionsOfItem);
    }

    public final void addSubscription(Object key, b_2 subscription) {
        List<b_2> subscriptionsOfItem = subscriptions.get(key);
        if (subscriptionsOfItem == null) {
            subscriptionsOfItem = Lists.a();
            subscriptions.put(key, subscriptionsOfItem);
        }
        subscriptionsOfItem.add(subscription);
    }

    /**
     * Unknown keys are ignored.
     */
    public final void disposeKey(Object key) {
        if (subscriptions.containsKey(key)) {
            for (b_2 subscription : subscriptions.get(key)) {
                if (!subscription.isDisposed()) {
                    subscription.dispose();
                }
            }
            subscriptions.remove(key);
        }
    }

    public final void disposeAll() {
        for (List<b_2> subscriptionsOfType : subscriptions.values()) {
            for (b_2 subscriptionOfType : subscriptionsOfType) {
                if (!subscriptionOfType.isDisposed()) {
                    subscriptionOfType.dispose();
                }
            }
        }
        subscriptions.clear();
    }
}
