/*
 * Collects gravity from fusion sources it starts through a factory; every source calls back into
 * this hub, but readings are always converted through the first source in the list, and gyroscope
 * events are ignored. clearListeners stops every source and empties the list.
 */
package com.talrerel.osmose.tracking.command.data;

import com.google.common.base.Function;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener;

import org.ejml.simple.SimpleMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Latest gravity in the device frame, with the sensor sources that feed it.
 */
public final class SensorHub implements SensorListener {

    /**
     * Public and replaced whole on each gravity update, starting as a zero 3x1 matrix.
     */
    public SimpleMatrix gravity = new SimpleMatrix(3, 1);
    private final List<SensorFusion> sources = new ArrayList<>();

    /**
     * Has the factory make a sensor source feeding this hub, and starts it.
     */
    public void applyListeners(Function<SensorListener, SensorFusion> factory) {
        SensorFusion source = factory.apply(this);
        sources.add(source);
        source.start();
    }

    /**
     * Stops and drops every source.
     */
    public void clearListeners() {
        for (SensorFusion source : sources) {
            source.stop();
        }
        sources.clear();
    }

    @Override
    public void onSensorChanged(SensorType sensorType, float value1, float value2, float value3) {
        // Gravity comes negated, as the device reports the reaction to it.
        if (sensorType != SensorType.GYROSCOPE && !sources.isEmpty()) {
            // With no sources, as after clearListeners, gravity keeps its last value.
            gravity = sources.get(0).getRotationMatrix(-value1, -value2, -value3);
        }
    }
}
