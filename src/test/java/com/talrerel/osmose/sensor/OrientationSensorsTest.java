/*
 * Drives OrientationSensors through Robolectric's shadow sensor manager. listen adds a shadow
 * sensor of the given type and starts OrientationSensors on a new SensorReadings. It then sends
 * one event with the given values, and the tests read the gravity that results.
 */
package com.talrerel.osmose.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OrientationSensorsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and sensor
     * manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

    private SensorReadings listen(int sensorType, float x, float y, float z) {
        Sensor sensor = ShadowSensor.newInstance(sensorType);
        shadowOf(manager).addSensor(sensor);
        SensorReadings readings = new SensorReadings();
        // source is set on the readings before start, and the event is sent only after start, so
        // the registered listener receives it.
        readings.source = new OrientationSensors(activity, readings, SensorValueListener.SensorType.GRAVITY);
        readings.source.start();
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build());
        return readings;
    }

    @Test
    public void gravityFollowsTheScreenRotation() {
        // The rotation is set before listen starts the sensors.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        SensorReadings readings = listen(Sensor.TYPE_GRAVITY, 1f, 9.8f, 0.5f);

        // negated, then turned a quarter: (x, y) -> (-y, x)
        assertEquals(9.8, readings.gravity.get(0), 1e-5);
        // (1, 9.8, 0.5) negated is (-1, -9.8, -0.5); the turn gives (9.8, -1), and z stays -0.5.
        assertEquals(-1, readings.gravity.get(1), 1e-5);
        assertEquals(-0.5, readings.gravity.get(2), 1e-5);
    }

    @Test
    public void withoutAGravitySensorTheAccelerometerIsSmoothedInstead() {
        SensorReadings readings = listen(Sensor.TYPE_ACCELEROMETER, 0f, 10f, 0f);

        // One sample of 10 on y, once negated, ends at -2: a fifth of -10 after a single event.
        assertEquals(-2, readings.gravity.get(1), 1e-5);
    }
}
