/*
 * Wraps a single Configuration as the 3D room environment and decides emptiness and the main photo
 * from whether that configuration can be displayed. The configuration object is created once and
 * kept; clearing, setting and copying all write into it rather than replace it, so references
 * obtained from configuration() stay valid.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.CommonUtils;

import java.util.List;

/**
 * Room training.
 */
public class Room implements EnvironmentInterface<Room> {

    private final Configuration configuration = new Configuration();

    @Override
    public void clear() {
        this.configuration.clearAll();
    }

    @Override
    public void removeAllIds() {
        this.configuration.setId(-1);
    }

    /**
     * The same for creation and update: only the id is reset to -1.
     */
    @Override
    public void prepareForCreation(final boolean isAnUpdate) {
        removeAllIds();
    }

    @Override
    public void copyIn(final Room room) {
        // Copies our configuration into the given room's configuration, leaving the target's
        // instance in place.
        this.configuration.copyIn(room.configuration);
    }

    @Override
    public boolean isEmpty() {
        return !this.configuration.canBeDisplayed();
    }

    @Override
    public Optional<String> mainPhoto() {
        // A configuration that cannot be displayed has no photo; otherwise the first furniture
        // photo's URL is resolved through the file model to a local path or URL, and no photos
        // gives absent.
        if (!this.configuration.canBeDisplayed()) {
            return Optional.absent();
        }
        final List<Photo> photos = this.configuration.furniture().photos();
        if (!photos.isEmpty()) {
            return Optional.of(Model.files().filePathOrUrl(photos.get(0).url()));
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

        return environmentEquals((Room) o);
    }

    @Override
    public int hashCode() {
        return environmentHashCode();
    }

    @Override
    public boolean environmentEquals(final Room room) {
        if (!CommonUtils.objectsEqual(this.configuration, room.configuration)) {
            return false;
        }
        return true;
    }

    @Override
    public int environmentHashCode() {
        // Every empty room hashes to 0, whatever its undisplayable configuration holds.
        if (isEmpty()) {
            return 0;
        }
        int result = 0;
        result = CommonUtils.combineHash(result, configuration);
        result = CommonUtils.combineHash(result, configuration);
        return result;
    }

    @Override
    public int compareTo(final Room room) {
        return CommonUtils.compareNullable(this.configuration, room.configuration);
    }

    /**
     * Returns true if training is displayed.
     */
    public boolean isVisible() {
        // Visible needs both a displayable configuration and a positive instance id, so an
        // instance id of 0 or below stays hidden even when displayable.
        return !isEmpty() && this.configuration.instanceId() > 0L;
    }

    /**
     * Sets configuration.
     */
    public void setConfiguration(Configuration configuration) {
        // Copies the argument into the held configuration instead of replacing the reference.
        configuration.copyIn(this.configuration);
    }

    /**
     * Returns configuration.
     */
    public Configuration configuration() {
        return this.configuration;
    }

    /**
     * Returns true if id corresponds to current loaded configuration ID.
     */
    public boolean matches(final long instanceId) {
        // Only a visible room can match, so matches(0) and any negative id always return false.
        return isVisible() && this.configuration.instanceId() == instanceId;
    }

    /**
     * Returns {@link Configuration} if {@code instanceId} matches.
     */
    public Optional<Configuration> configurationIfMatch(final long instanceId) {
        if (matches(instanceId)) {
            return Optional.of(this.configuration);
        }
        return Optional.absent();
    }
}
