package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;

import java.io.Serializable;

/**
 * A type of environment.
 */
public interface EnvironmentInterface<T extends EnvironmentInterface> extends Serializable, Comparable<T> {

    /**
     * Removes all data.
     */
    void clear();

    /**
     * Removes all id references (only).
     */
    void removeAllIds();

    /**
     * Clears previous and saves a copy.
     */
    void prepareForCreation(boolean isAnUpdate);

    /**
     * Copies data in environment manager.
     */
    void copyIn(T environmentManager);

    /**
     * Returns true if environment is considered as empty.
     */
    boolean isEmpty();

    /**
     * Returns main photo in the context of current environment.
     */
    Optional<String> mainPhoto();

    /**
     * Underlying equality.
     */
    boolean environmentEquals(T environmentManager);

    /**
     * Underlying hash code.
     */
    int environmentHashCode();
}
