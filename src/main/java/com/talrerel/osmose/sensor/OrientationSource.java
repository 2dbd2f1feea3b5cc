package com.talrerel.osmose.sensor;

import org.ejml.e.b_2;

/**
 * Starts and stops sensor delivery and maps sensor axes to the current display rotation.
 */
public interface OrientationSource {
    void start();
    void stop();
    b_2 toDeviceFrame(float x, float y, float z);
}
