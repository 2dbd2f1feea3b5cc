/*
 * Holds at most one whitepage capture as the whitepage environment. A capture with no photo to
 * display counts as empty and is hidden by capture(), while copyIn gives the target the result of
 * copy() and an update rebuilds the capture with new files.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.FileNames;

/**
 * For whitepage capture.
 */
public class WhitePageCaptures implements EnvironmentInterface<WhitePageCaptures> {

    private Optional<WhitePageCapture> capture = Optional.absent();

    @Override
    public void clear() {
        this.capture = Optional.absent();
    }

    @Override
    public void removeAllIds() {
        if (this.capture.isPresent()) {
            this.capture.get().setId(-1);
        }
    }

    @Override
    public void prepareForCreation(final boolean isAnUpdate) {
        removeAllIds();
        // On an update a present capture is replaced by a new one filled through
        // copyInWithNewFiles; an absent capture stays absent. Ids are reset beforehand in both
        // cases.
        if (isAnUpdate) {
            Optional<WhitePageCapture> newCapture = Optional.absent();
            if (this.capture.isPresent()) {
                newCapture = Optional.of(new WhitePageCapture());
                this.capture.get().copyInWithNewFiles(newCapture.get());
            }
            this.capture = newCapture;
        }
    }

    @Override
    public void copyIn(final WhitePageCaptures whitePageCaptures) {
        // Clearing and then overwriting leaves the target with exactly our state: copy() of the
        // capture, or absent.
        whitePageCaptures.clear();
        if (this.capture.isPresent()) {
            whitePageCaptures.capture = Optional.of(this.capture.get().copy());
        } else {
            whitePageCaptures.capture = Optional.absent();
        }
    }

    @Override
    public boolean isEmpty() {
        return !this.capture.isPresent() || !this.capture.get().photoToDisplay().isPresent();
    }

    @Override
    public Optional<String> mainPhoto() {
        if (isEmpty()) {
            return Optional.absent();
        }

        // The photo path is turned into a file URL.
        final Optional<String> photoToDisplay = this.capture.get().photoToDisplay();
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

        return environmentEquals((WhitePageCaptures) o);
    }

    @Override
    public int hashCode() {
        return environmentHashCode();
    }

    @Override
    public boolean environmentEquals(final WhitePageCaptures whitePageCaptures) {
        return CommonUtils.objectsEqual(this.capture, whitePageCaptures.capture);
    }

    @Override
    public int environmentHashCode() {
        return CommonUtils.combineHash(0, this.capture);
    }

    /**
     * Adds a whitepage capture.
     */
    public void set(final WhitePageCapture capture) {
        this.capture = Optional.of(capture);
    }

    /**
     * Updates current capture from the given one when both ids match.
     */
    public void merge(final Optional<WhitePageCapture> capture) {
        // Copies the incoming capture's data into the held one only when both exist and their ids
        // are equal; otherwise nothing changes, and the incoming capture is never stored.
        if (capture.isPresent() && this.capture.isPresent() && this.capture.get().id() == capture.get().id()) {
            capture.get().copyIn(this.capture.get());
        }
    }

    /**
     * Returns current capture.
     */
    public Optional<WhitePageCapture> capture() {
        // Returns absent for a stored capture with no photo to display, so callers, including the
        // manager's current-capture lookups, get either a displayable capture or nothing.
        if (isEmpty()) {
            return Optional.absent();
        }
        return this.capture;
    }

    @Override
    public int compareTo(final WhitePageCaptures captures) {
        // Compares the raw Optionals, so a stored capture without a photo still takes part in
        // ordering.
        return CommonUtils.compareOptionals(this.capture, captures.capture);
    }
}
