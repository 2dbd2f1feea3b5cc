/*
 * Picks which of the accelerometer, gravity and gyroscope sensors to listen to, from the requested
 * types and what the device reports, and forwards their readings to one value listener. The
 * constructor builds one SensorListener per kept type and hands each the listener. start registers
 * them at game rate; stop unregisters them and drops both the listener and the activity.
 * toDeviceFrame remaps a vector's x and y for the current display rotation.
 */
package com.talrerel.osmose.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.Sets;
import com.talrerel.osmose.sensor.SensorValueListener.SensorType;

import org.ejml.simple.SimpleMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Aggregate sensors into orientation values.
 */
public final class OrientationSensors implements OrientationSource {

    private final List<SensorListener> listeners = new ArrayList<>();
    private final Set<SensorType> enabledTypes = Sets.newHashSet();
    private Activity activity;

    public OrientationSensors(Activity activity, SensorValueListener listener, SensorType... enabledTypes) {
        this.activity = activity;
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        // Each flag starts true and is cleared below when the device lists a sensor of that type,
        // so true means the hardware is absent.
        boolean simulateGravity = true;
        boolean simulateGyroscope = true;
        boolean simulateAccelerator = true;
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : deviceSensors) {
            Log.i("Sensors", sensor.getName() + "");
            switch (sensor.getType()) {
                case Sensor.TYPE_GYROSCOPE: simulateGyroscope = false; break;
                case Sensor.TYPE_GRAVITY: simulateGravity = false; break;
                case Sensor.TYPE_ACCELEROMETER: simulateAccelerator = false; break;
                default:
            }
        }

        Collections.addAll(this.enabledTypes, enabledTypes);
        if (simulateGravity) {
            // Remove Gravity and get back to Accelerometer
            this.enabledTypes.remove(SensorType.GRAVITY);
            this.enabledTypes.add(SensorType.ACCELEROMETER);
        }
        if (simulateGyroscope) {
            this.enabledTypes.remove(SensorType.GYROSCOPE);
        }
        // This check runs after the gravity fallback, so a device lacking both sensors ends up
        // with neither. Requesting GRAVITY on a device with only an accelerometer yields one
        // accelerometer listener.
        if (simulateAccelerator) {
            this.enabledTypes.remove(SensorType.ACCELEROMETER);
        }

        Log.i("Sensor Gravity", simulateGravity ? "is simulated" : "is available");
        // One SensorListener per remaining type, each bound to the manager's default sensor of
        // that type.
        for (SensorType sensorType : this.enabledTypes) {
            switch (sensorType) {
                case ACCELEROMETER: {
                    this.listeners.add(new SensorListener(sensorManager, Sensor.TYPE_ACCELEROMETER));
                } break;
                case GRAVITY: {
                    this.listeners.add(new SensorListener(sensorManager, Sensor.TYPE_GRAVITY));
                } break;
                case GYROSCOPE: {
                    this.listeners.add(new SensorListener(sensorManager, Sensor.TYPE_GYROSCOPE));
                } break;
                default:
                    throw new IllegalArgumentException("Unsuported sensor type : " + sensorType);
            }
        }

        setValueListener(listener);
    }

    /**
     * Gives every SensorListener the same target; null makes them drop incoming events.
     */
    private void setValueListener(SensorValueListener listener) {
        for (SensorListener ioSensor : listeners) {
            ioSensor.listener = listener;
        }
    }

    @Override public final void start() {
        for (SensorListener ioSensor : listeners) {
            for (Sensor sensor : ioSensor.sensors) {
                ioSensor.sensorManager.registerListener(ioSensor, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * After stop the listeners forward nothing, and toDeviceFrame returns a zero vector because
     * the activity is cleared.
     */
    @Override public final void stop() {
        for (SensorListener ioSensor : listeners) {
            for (Sensor sensor : ioSensor.sensors) {
                ioSensor.sensorManager.unregisterListener(ioSensor, sensor);
            }
        }
        setValueListener(null);
        activity = null;
    }

    @Override
    public final SimpleMatrix toDeviceFrame(final float x, final float y, final float z) {
        final SimpleMatrix vector = new SimpleMatrix(3, 1);
        if (activity != null) {
            // Remaps x and y for the display rotation while z passes through; with ROTATION_90,
            // x=1 and y=2 become (-2, 1). An unknown rotation leaves x and y at zero.
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: {
                    vector.set(0, -y);
                    vector.set(1, x);
                }
                break;
                case Surface.ROTATION_270: {
                    vector.set(0, y);
                    vector.set(1, -x);
                }
                break;
                case Surface.ROTATION_180: {
                    vector.set(0, -x);
                    vector.set(1, -y);
                }
                break;
                case Surface.ROTATION_0: {
                    vector.set(0, x);
                    vector.set(1, y);
                }
                break;
                default:
                    break;
            }
            vector.set(2, z);
        }
        return vector;
    }
}
