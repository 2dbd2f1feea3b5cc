package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.List;

/**
 * Implemented by instances having a list of photo.
 * These photos have each an id ("key").
 */
public interface PhotoableWithKeys extends Modelable {

    /**
     * Each key names one photo slot that setPhoto accepts.
     */
    List<String> photoKeys();

    /**
     * The key picks the slot; absent clears that slot.
     */
    void setPhoto(String key, Optional<Photo> photos);
}
