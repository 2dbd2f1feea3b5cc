/*
 * Keeps the user captures in a hash set, so their order is whatever the set's iteration yields and
 * equal captures are stored once. The first capture, which decides emptiness, the main photo and
 * ordering, is simply the first one the iterator returns. Copying gives the target copy() of each
 * capture, and preparing for an update swaps each capture for a new one with new files.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.FileNames;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * For capture used by sample capture from whitepage.
 */
public class UserCaptures implements EnvironmentInterface<UserCaptures> {

    private final Set<UserCapture> captures = new HashSet<>();

    @Override
    public void clear() {
        this.captures.clear();
    }

    @Override
    public void removeAllIds() {
        for (final UserCapture capture : this.captures) {
            capture.setId(-1);
            capture.mask().setId(-1);
        }
    }

    @Override
    public void prepareForCreation(final boolean isAnUpdate) {
        // Ids are reset first in both cases; only an update also rebuilds the set from new
        // captures filled through copyInWithNewFiles, replacing the old objects.
        removeAllIds();
        if (isAnUpdate) {
            final Set<UserCapture> newCaptures = Sets.newHashSet();
            for (final UserCapture capture : this.captures) {
                final UserCapture newCapture = new UserCapture();
                capture.copyInWithNewFiles(newCapture);
                newCaptures.add(newCapture);
            }
            // The new captures are collected in a separate set and swapped in after the loop,
            // since the set being iterated cannot be modified during iteration.
            this.captures.clear();
            this.captures.addAll(newCaptures);
        }
    }

    @Override
    public void copyIn(final UserCaptures userCaptures) {
        // The target is cleared, then given the result of copy() for each capture.
        userCaptures.clear();
        for (UserCapture userCapture : this.captures) {
            userCaptures.add(userCapture.copy());
        }
    }

    @Override
    public boolean isEmpty() {
        // Not empty only when the first capture in iteration order has a photo to display; later
        // captures are not checked.
        return this.captures.isEmpty() || !this.first().get().photoToDisplay().isPresent();
    }

    @Override
    public Optional<String> mainPhoto() {
        if (isEmpty()) {
            return Optional.absent();
        }
        final Optional<String> photoToDisplay =
                this.captures.iterator().next().photoToDisplay();
        if (photoToDisplay.isPresent()) {
            return Optional.of(FileNames.toFileUrl(photoToDisplay.get()));
        }
        return Optional.absent();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return environmentEquals((UserCaptures) o);
    }

    @Override
    public int hashCode() {
        return environmentHashCode();
    }

    @Override
    public boolean environmentEquals(final UserCaptures userCaptures) {
        if (!this.captures.equals(userCaptures.captures)) {
            return false;
        }
        return true;
    }

    @Override
    public int environmentHashCode() {
        return CommonUtils.combineHash(0, captures);
    }

    /**
     * Adds a user capture.
     */
    public void add(final UserCapture userCapture) {
        this.add(Lists.newArrayList(userCapture));
    }

    /**
     * Saves several captures.
     */
    public void add(final Collection<UserCapture> userCaptures) {
        this.captures.addAll(userCaptures);
    }

    /**
     * Updates keeped references.
     */
    public void merge(final Set<UserCapture> userCaptures) {
        // For each incoming capture, its data is copied into every held capture with the same id,
        // updating the held objects in place; incoming captures with no id match are ignored and
        // nothing is added.
        for (final UserCapture userCapture : userCaptures) {
            for (final UserCapture currentCapture : this.captures) {
                if (currentCapture.id() == userCapture.id()) {
                    userCapture.copyIn(currentCapture);
                }
            }
        }
    }

    /**
     * Gets the first user capture.
     */
    public Optional<UserCapture> first() {
        return this.get(0);
    }

    /**
     * Gets a user capture at a specific position.
     */
    private Optional<UserCapture> get(int position) {
        // Walks position + 1 elements and returns the last one reached: get(0) gives the first,
        // and with 3 captures get(5) stops when the iterator runs out and returns the third.
        if (this.captures.isEmpty()) {
            return Optional.absent();
        }
        final Iterator<UserCapture> iterator = this.captures.iterator();
        UserCapture current = null;
        while (iterator.hasNext() && position >= 0) {
            current = iterator.next();
            position--;
        }
        return Optional.fromNullable(current);
    }

    /**
     * Returns user captures.
     */
    public Set<UserCapture> all() {
        // This is the live set, so changes made through it act on this environment.
        return this.captures;
    }

    @Override
    public int compareTo(final UserCaptures userCaptures) {
        // An empty set sorts before a non-empty one; two non-empty sets are ordered by their first
        // captures only.
        if (this.captures.isEmpty()) {
            if (userCaptures.captures.isEmpty()) {
                return 0;
            } else {
                return -1;
            }
        }

        if (userCaptures.captures.isEmpty()) {
            return 1;
        }

        return this.captures.iterator().next().compareTo(userCaptures.captures.iterator().next());
    }
}
