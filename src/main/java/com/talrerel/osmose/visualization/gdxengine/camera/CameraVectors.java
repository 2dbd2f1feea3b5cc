package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.math.Vector3;

/**
 * The Class CameraVectors contains camera vectors.
 */
public final class CameraVectors
{

    /** The camera position. */
    final Vector3 position = new Vector3();
    
    /** The target of camera. */
    final Vector3 target = new Vector3();
    
    /** The up. */
    final Vector3 up = new Vector3();
    
    /** The direction. */
    final Vector3 direction = new Vector3();
}
