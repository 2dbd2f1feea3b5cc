/*
 * Holds static marker and axis handles for the 3D model view, plus a center point read lazily from
 * the configurator options and then cached.
 */
package com.talrerel.osmose.core.support;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

public final class AxisMarkers {
    public static Model3D.MarkerCenter centerMarker;
    public static Model3D.AxisPosition xAxis;
    public static Model3D.AxisPosition yAxis;
    public static Model3D.AxisPosition zAxis;
    private static Vector3 center;

    public static Vector3 getCenter() {
        // A null result leaves the cache empty, so the options are asked again on the next call.
        if (center == null) {
            center = ConfiguratorController.getOptions().getCenter();
        }
        return center;
    }
}
