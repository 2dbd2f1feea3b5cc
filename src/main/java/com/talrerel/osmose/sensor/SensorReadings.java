/*
 * Turns raw sensor values into gravity and gyroscope vectors in device frame, using the attached
 * OrientationSource to remap axes. The source must be set before values arrive. Accelerometer
 * input is low-pass filtered first, while gravity-sensor input is used directly, and both write
 * the same gravity field.
 */
package com.talrerel.osmose.sensor;

import com.badlogic.gdx.math.Vector3;

import org.ejml.simple.SimpleMatrix;

public final class SensorReadings implements SensorValueListener {

    private final Vector3 smoothedAcceleration = new Vector3();
    public SimpleMatrix gravity = new SimpleMatrix(3, 1);
    private SimpleMatrix gyroscope = new SimpleMatrix(3, 1);

    public OrientationSource source;

    /**
     * Stops the source and clears it, so a second call does nothing.
     */
    public final void stop() {
        if (source != null) {
            source.stop();
            source = null;
        }
    }

    @Override
    public final void onSensorValues(SensorType type, float x, float y, float z) {
        switch (type) {
            case ACCELEROMETER: {
                // Keeps 80% of the previous smoothed value and adds 20% of the new reading. From 0
                // with readings of 10, x goes to 2, then 3.6.
                final float alpha = 0.8f;
                smoothedAcceleration.x = alpha * smoothedAcceleration.x + (1-alpha) * x;
                smoothedAcceleration.y = alpha * smoothedAcceleration.y + (1-alpha) * y;
                smoothedAcceleration.z = alpha * smoothedAcceleration.z + (1-alpha) * z;
                gravity = source.toDeviceFrame(-smoothedAcceleration.x, -smoothedAcceleration.y, -smoothedAcceleration.z);
            } break;
            case GRAVITY: {
                gravity = source.toDeviceFrame(-x, -y, -z);
            } break;
            case GYROSCOPE: {
                gyroscope = source.toDeviceFrame(-x, -y, -z);
            } break;
            default:
                throw new IllegalArgumentException("Unsuported sensor type : " + type);
        }
    }
}
