package com.talrerel.osmose.sensor;

public interface SensorValueListener {

    /**
     * Only these three sensor types are forwarded to listeners.
     */
    enum SensorType {
        ACCELEROMETER, GRAVITY, GYROSCOPE
    }

    /**
     * @param type The sensor type for which listener is triggered.
     * @param x x direction.
     * @param y y direction.
     * @param z z direction.
     */
    void onSensorValues(SensorType type, float x, float y, float z);
}
