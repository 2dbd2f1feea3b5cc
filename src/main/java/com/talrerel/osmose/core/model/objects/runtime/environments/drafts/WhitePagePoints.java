/*
 * Holds a draft's page markers as an array, which starts as null and is cleared back to null.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.drafts;

import com.talrerel.osmose.core.util.marker.Marker;

import java.io.Serializable;

public class WhitePagePoints implements Serializable {
    private Marker[] points;

    public final void clear() {
        this.points = null;
    }

    public final void copyIn(WhitePagePoints other) {
        // Copies into the argument by sharing the array reference.
        other.points = this.points;
    }
}
