package com.talrerel.osmose.android.presentation.activity;

import com.talrerel.osmose.core.analytics.Scene3dView;

/** A listener ordered by priority. */
public interface PrioritizedListener extends Comparable {

    /**
     * Sets a new tier for dispatch-prioritization.
     *
     * @param priority The desired dispatcher-tier to set.
     */
    default void setPriority(int priority) {}

    /**
     * Gets the current tier for dispatch-prioritization.
     *
     * @return The current dispatcher-tier.
     */
    int getPriority();

    /**
     * The following four flags describe the listener's state for the dispatcher; their meaning is
     * defined by the implementations.
     */
    boolean isListening();

    default boolean isDismissible() { return false; }

    /**
     * Marks whether the listener is modal; how that affects dispatch is left to the
     * implementations.
     */
    boolean isExclusive();

    boolean isVisible();

    /**
     * Dispatches the given destinations to the listener.
     *
     * @param elements The destinations to dispatch.
     */
    void onDataChanged(Scene3dView.Destination... elements);

    /**
     * Informs the listener if it will be able to display something related to the {@link Object}.
     *
     * @param value The element that could be presented to the user at its scale of work.
     * @return Whether the listener will be able to display something related to the {@link Object}.
     */
    boolean onEvent(final Object value);
}
