/*
 * Receives the current photo point, given as an Optional that may be absent.
 */
package com.talrerel.osmose.android.util.views;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

public interface PhotoPointCallback {
    void onPhotoPointChanged(final Optional<PhotoPointOfInformation> photoPoint);
}
