/*
 * Contract for starting, stopping and rotating sensor vectors into device frame.
 */
package com.talrerel.osmose.sensor;

import org.ejml.simple.SimpleMatrix;

public interface OrientationSource {
    void start();
    void stop();
    SimpleMatrix toDeviceFrame(float x, float y, float z);
}
