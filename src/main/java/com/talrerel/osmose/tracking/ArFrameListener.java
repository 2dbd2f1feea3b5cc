/*
 * Contract between an AR engine and the scene: the implementation receives camera pose, point
 * cloud and screen taps, and supplies the display rotation and an observable that switches
 * point-cloud delivery on or off.
 */
package com.talrerel.osmose.tracking;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.reactive.Observable;

import java.nio.FloatBuffer;

/**
 * Receives what an AR engine finds in each camera frame: the camera pose, the point cloud and the
 * target position, and tells it whether the point cloud is wanted.
 */
public interface ArFrameListener {

    /**
     * Camera pose: position, then the two axis vectors and the gravity (down) vector.
     */
    void updateCamera(float posX, float posY, float posZ, float upX, float upY, float upZ,
            float dirX, float dirY, float dirZ, float downX, float downY, float downZ);

    /**
     * Point cloud (x, y, z, confidence per point) and the matrix that brings it to the scene;
     * null for both clears it.
     */
    void fillProjection(FloatBuffer points, float[] transform);

    void onScreenTap(Vector2 position);

    void setArActive(boolean active);

    /**
     * Whether the point cloud is shown.
     */
    Observable<ArEventType> getState();

    int getRotation();

    /**
     * The only two events getState carries; there is no neutral value.
     */
    enum ArEventType {
        PT_CLOUD_ENABLE, PT_CLOUD_DISABLE
    }
}
