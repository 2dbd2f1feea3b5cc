/*
 * Contract for models holding at most one photo, read and replaced as a Guava Optional.
 */
package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

/**
 * Implemented by instances with single photos.
 */
public interface PhotoableSingle extends Modelable {

    Optional<Photo> photo();

    void setPhoto(Optional<Photo> photos);
}
