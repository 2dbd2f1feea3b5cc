/*
 * Lets callbacks be registered and removed, and takes notice of an update that carries an optional
 * callback and an optional photo point, either of which may be absent.
 */
package com.talrerel.osmose.android.util.views;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

public interface PhotoPointSelectionListener {
    void addPhotoPointCallback(final PhotoPointCallback photoPointCallback);
    void removePhotoPointCallback(final PhotoPointCallback photoPointCallback);

    void onPhotoPointsUpdated(
            final Optional<PhotoPointCallback> photoPointCallback,
            final Optional<PhotoPointOfInformation> photoPoint
    );
}
