/*
 * Receives Android events for one default sensor and forwards their first three values, tagged
 * with the matching SensorType, to the application's callback. AndroidSensorProvider creates these
 * listeners, assigns the callback and registers them in start. Events that arrive while the
 * callback is null are ignored.
 */
package com.talrerel.osmose.sensors.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrerel.osmose.command.SensorListener.SensorType;

import java.util.ArrayList;
import java.util.List;

final class SensorListener implements SensorEventListener
{
    final SensorManager sensorManager;
    /**
     * The constructor puts exactly one sensor here, and the provider loops over the list to
     * register and unregister it.
     */
    final List< Sensor > sensors = new ArrayList< Sensor >();

    /**
     * Assigned by the provider and set back to null by stop, so it is checked on every event.
     */
    com.talrerel.osmose.command.SensorListener callback;

    /**
     * Listens to the default sensor of the given type.
     */
    SensorListener( final SensorManager sensorManager, final int type )
    {
        this.sensorManager = sensorManager;
        this.sensors.add( sensorManager.getDefaultSensor( type ) );
    }

    @Override
    public final void onSensorChanged( final SensorEvent event )
    {
        System.nanoTime();
        if ( this.callback != null )
        {
            final SensorType type;

            // Sensor types other than these three map to null and are not forwarded.
            switch ( event.sensor.getType() )
            {
                case Sensor.TYPE_ACCELEROMETER:
                    type = SensorType.ACCELEROMETER;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    type = SensorType.GYROSCOPE;
                    break;
                case Sensor.TYPE_GRAVITY:
                    type = SensorType.GRAVITY;
                    break;
                default:
                    type = null;
                    break;
            }
            if ( type != null )
            {
                // Only values 0 to 2 are passed on; for these three types they are the x, y and z
                // axes.
                this.callback.onSensorChanged( type, event.values[ 0 ], event.values[ 1 ], event.values[ 2 ] );
            }
        }
    }

    @Override
    public final void onAccuracyChanged( final Sensor sensor, final int accuracy )
    {
    }
}
