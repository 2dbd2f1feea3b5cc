/*
 * Contract for models that carry several photos, exposed together as one list through photos().
 */
package com.talrerel.osmose.core.model.interfaces.photos;

import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.List;

/**
 * Implemented by objects with multiple photos.
 */
public interface PhotoableMultiple extends Modelable {

    List<Photo> photos();
}
