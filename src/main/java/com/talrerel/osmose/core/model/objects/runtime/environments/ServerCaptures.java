/*
 * Holds at most one capture obtained from the server as the server-capture environment. Preparing
 * for creation changes nothing, and copying hands the target the same capture object instead of a
 * duplicate.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.CommonUtils;

/**
 * For capture got from server downloads.
 */
public class ServerCaptures implements EnvironmentInterface<ServerCaptures> {

    /**
     * Held as an Optional so the field is never null; no capture is Optional.absent().
     */
    private Optional<ServerCapture> serverCapture = Optional.absent();

    @Override
    public void clear() {
        this.serverCapture = Optional.absent();
    }

    @Override
    public void removeAllIds() {
        // Server object, no serial ID, nothing to remove
    }

    @Override
    public void prepareForCreation(final boolean isAnUpdate) {
        removeAllIds();
    }

    @Override
    public void copyIn(final ServerCaptures serverCaptures) {
        serverCaptures.clear();
        // The target receives this Optional as is, so both environments then refer to the same
        // ServerCapture.
        serverCaptures.serverCapture = this.serverCapture;
    }

    @Override
    public boolean isEmpty() {
        // A present capture whose photo() is absent still counts as empty, and mainPhoto then
        // returns absent without asking the capture.
        return !this.serverCapture.isPresent() || !this.serverCapture.get().photo().isPresent();
    }

    @Override
    public Optional<String> mainPhoto() {
        if (isEmpty()) {
            return Optional.absent();
        }
        return this.serverCapture.get().mainPhoto();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return environmentEquals((ServerCaptures) o);
    }

    @Override
    public int hashCode() {
        return environmentHashCode();
    }

    @Override
    public boolean environmentEquals(final ServerCaptures serverCaptures) {
        return CommonUtils.objectsEqual(this.serverCapture, serverCaptures.serverCapture);
    }

    @Override
    public int environmentHashCode() {
        return CommonUtils.combineHash(0, this.serverCapture);
    }

    @Override
    public int compareTo(final ServerCaptures serverCaptures) {
        // Absent captures are passed as null so the nullable comparison can order them against
        // present ones.
        return CommonUtils.compareNullable(this.serverCapture.orNull(), serverCaptures.serverCapture.orNull());
    }

    /**
     * Sets current capture.
     */
    public void set(final Optional<ServerCapture> serverCapture) {
        // Takes the Optional as given; passing absent empties the environment.
        this.serverCapture = serverCapture;
    }

    /**
     * Returns current capture.
     */
    public Optional<ServerCapture> capture() {
        return this.serverCapture;
    }
}
