/*
 * Receives Android events for one sensor type, taken as the manager's default sensor of that type.
 * It passes the first three event values, tagged with their SensorType, to the shared value
 * listener. OrientationSensors reads the sensors list and manager to register and unregister this
 * object.
 */
package com.talrerel.osmose.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrerel.osmose.sensor.SensorValueListener.SensorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens on a sensor.
 */
final class SensorListener implements SensorEventListener {

    final SensorManager sensorManager;
    final List<Sensor> sensors = new ArrayList<>();

    SensorValueListener listener;

    SensorListener(SensorManager sensorManager, final int type) {
        this.sensorManager = sensorManager;
        sensors.add(sensorManager.getDefaultSensor(type));
    }

    @Override public final void onSensorChanged(SensorEvent event) {
        System.nanoTime();
        if (listener != null) {
            SensorType type;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER : type = SensorType.ACCELEROMETER; break;
                case Sensor.TYPE_GYROSCOPE: type = SensorType.GYROSCOPE; break;
                case Sensor.TYPE_GRAVITY: type = SensorType.GRAVITY; break;
                // Events from any other sensor type map to no SensorType and are dropped.
                default: type = null;
            }
            if (type != null) {
                listener.onSensorValues(type, event.values[0], event.values[1], event.values[2]);
            }
        }
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
