/*
 * Orders scene nodes by how far their positions project along a direction vector, largest
 * projection first. Any argument that is not a FurnitureNode makes the cast fail with
 * ClassCastException.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;

import java.util.Comparator;

//------------------------------------------------------------------------------
public final class ViewDepthComparator implements Comparator {
    private final Vector3 direction = new Vector3();

    //--------------------------------------------------------------------------
    @Override
    public int compare(Object poi1, Object poi2) {
        final SceneObject first = (FurnitureNode) poi1;
        final SceneObject second = (FurnitureNode) poi2;

        // Arguments are swapped so that sorting is descending. If first projects to 3 and second
        // to 1, Float.compare(1, 3) is -1, so first sorts ahead of second.
        return Float.compare(second.position.dot(direction),
                first.position.dot(direction));
    }

    //--------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
