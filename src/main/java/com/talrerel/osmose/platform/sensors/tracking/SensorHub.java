/*
 * Receives sensor callbacks from a fusion source built by a caller-supplied factory, converts each
 * reading into a rotation matrix and publishes the latest gravity and gyroscope results for
 * readers on other threads. start always stops any previous source first, records the sensors the
 * new source reports as active, and only then starts it, so enabledSensors is set before the
 * source runs. Callbacks arriving after stop find no source and are dropped.
 */
package com.talrerel.osmose.platform.sensors.tracking;

import com.google.common.base.Function;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener;

import org.ejml.simple.SimpleMatrix;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the last gravity and gyroscope readings, in the device frame, of the sensors it starts.
 */
public final class SensorHub implements SensorListener {

    /** The sensors the running source delivers; empty when stopped. */
    public final AtomicReference<Set<SensorType>> enabledSensors =
            new AtomicReference<Set<SensorType>>(Collections.<SensorType>emptySet());
    public final Reading gravitySensor = new Reading();
    public final Reading gyroscopeSensor = new Reading();
    private SensorFusion source;

    /** Last value of one sensor. */
    public static final class Reading {
        /**
         * volatile, so a matrix stored on the callback thread is visible to readers; it stays a
         * zero 3x1 matrix until the first reading.
         */
        private volatile SimpleMatrix value = new SimpleMatrix(3, 1);

        public SimpleMatrix read() {
            return value;
        }
    }

    /** Starts the sensors the factory creates for this listener, stopping any running ones. */
    public void start(Function<SensorListener, SensorFusion> factory) {
        stop();
        source = factory.apply(this);
        final Set<SensorType> active = source.getActiveSensors();
        // EnumSet.copyOf rejects an empty plain collection, hence the explicit noneOf branch.
        enabledSensors.set(active.isEmpty() ? EnumSet.noneOf(SensorType.class) : EnumSet.copyOf(active));
        source.start();
    }

    public void stop() {
        if (source != null) {
            source.stop();
            source = null;
        }
        enabledSensors.set(Collections.<SensorType>emptySet());
    }

    @Override
    public void onSensorChanged(SensorType sensorType, float value1, float value2, float value3) {
        // The field is read once into a local so a stop between the check and the call cannot
        // leave it null mid-use.
        final SensorFusion current = source;
        if (current == null) {
            return;
        }
        // Readings are kept in the device frame, gravity pointing down.
        final SimpleMatrix value = current.getRotationMatrix(-value1, -value2, -value3);
        // Every type other than GYROSCOPE is stored as gravity.
        if (sensorType == SensorType.GYROSCOPE) {
            gyroscopeSensor.value = value;
        } else {
            gravitySensor.value = value;
        }
    }
}
