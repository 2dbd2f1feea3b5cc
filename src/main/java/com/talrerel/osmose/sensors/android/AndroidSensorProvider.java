/*
 * Adapts the Android sensor service to the application's SensorFusion interface. The constructor
 * checks which gravity, accelerometer and gyroscope sensors the device lists. It trims or
 * substitutes the requested types to match, builds one SensorListener per remaining type and gives
 * them all the shared callback. start and stop register and unregister those listeners with the
 * sensor manager, and stop also detaches the callback and the activity. getRotationMatrix remaps
 * acceleration axes to the current display rotation.
 */
package com.talrerel.osmose.sensors.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.Sets;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener.SensorType;

import org.ejml.simple.SimpleMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Provides sensor information from Android devices
 */
public final class AndroidSensorProvider implements SensorFusion
{
    /**
     * @param activity activity used to reach the sensor service and the display rotation
     * @param listener receiver of the sensor values
     * @param types sensor types to listen to
     */
    public AndroidSensorProvider( final Activity activity,
                                  final com.talrerel.osmose.command.SensorListener listener,
                                  final SensorType... types )
    {
        // An empty type list is rejected at once, before the sensor service is touched.
        if ( types.length == 0 )
        {
            throw new IllegalArgumentException( "No need for a sensor provider if you don't want it to listen to sensors !" );
        }

        this.activity = activity;

        final SensorManager sensorManager = ((SensorManager)this.activity.getSystemService( Context.SENSOR_SERVICE ));

        // Each flag stays true unless the scan below finds at least one sensor of that type.
        boolean notfoundGravity = true, notfoundGyroscope = true, notfoundAccelerometer = true;

        // Only the presence of each type is recorded here; the listeners built later use the
        // device's default sensor for the type, not the sensors iterated in this loop.
        for ( final Sensor sensor : sensorManager.getSensorList( Sensor.TYPE_ALL ) )
        {
            // Concatenating the empty string turns a null sensor name into the text "null".
            Log.i( "Sensors", sensor.getName() + "" );
            switch ( sensor.getType() )
            {
                case Sensor.TYPE_GRAVITY:
                    notfoundGravity = false;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    notfoundAccelerometer = false;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    notfoundGyroscope = false;
                    break;
            }
        }

        // The set drops duplicates, so a type requested twice still yields a single listener.
        Collections.addAll( this.sensorTypes, types );

        // Without a gravity sensor, gravity is simulated from the accelerometer
        if ( notfoundGravity )
        {
            // ACCELEROMETER is added even if the caller never asked for it, so that it can stand
            // in for gravity.
            this.sensorTypes.remove( SensorType.GRAVITY );
            this.sensorTypes.add( SensorType.ACCELEROMETER );
        }
        if ( notfoundGyroscope )
        {
            this.sensorTypes.remove( SensorType.GYROSCOPE );
        }
        // This check runs after the gravity substitution, so on a device with neither a gravity
        // sensor nor an accelerometer the substituted ACCELEROMETER is removed again and neither
        // type stays active.
        if ( notfoundAccelerometer )
        {
            this.sensorTypes.remove( SensorType.ACCELEROMETER );
        }

        Log.i( "Sensor Gravity", notfoundGravity ? "is simulated" : "is available" );

        // Any type left in the set other than the three handled below makes construction fail
        // through the default branch.
        for ( final SensorType type : this.sensorTypes )
        {
            switch ( type )
            {
                case GRAVITY:
                    this.listeners.add( new SensorListener( sensorManager, Sensor.TYPE_GRAVITY ) );
                    break;
                case GYROSCOPE:
                    this.listeners.add( new SensorListener( sensorManager, Sensor.TYPE_GYROSCOPE ) );
                    break;
                case ACCELEROMETER:
                    this.listeners.add( new SensorListener( sensorManager, Sensor.TYPE_ACCELEROMETER ) );
                    break;
                default:
                    throw new IllegalArgumentException( "Unsuported sensor type : " + type );
            }
        }
        // Listeners are not registered until start, so no event can reach them before the callback
        // is assigned here.
        this.setCallback( listener );
    }

    private void setCallback( final com.talrerel.osmose.command.SensorListener listener )
    {
        for ( final SensorListener list : this.listeners )
        {
            list.callback = listener;
        }
    }

    /**
     * Field initializers run before the constructor body, so these collections already exist when
     * the constructor fills them, even though they are declared after it.
     */
    private final List< SensorListener > listeners = new ArrayList< SensorListener >();
    private final Set< SensorType > sensorTypes = Sets.newHashSet();
    /**
     * Cleared by stop; while it is null, getRotationMatrix returns a zero vector.
     */
    private Activity activity;

    @Override
    public final void start()
    {
        for ( final SensorListener list : this.listeners )
        {
            for ( final Sensor sensor : list.sensors )
            {
                // Each listener's sensor list holds the single sensor added by its constructor, so
                // each listener is registered once.
                list.sensorManager.registerListener( list, sensor, SensorManager.SENSOR_DELAY_GAME );
            }
        }
    }

    @Override
    public final void stop()
    {
        for ( final SensorListener list : this.listeners )
        {
            for ( final Sensor sensor : list.sensors )
            {
                list.sensorManager.unregisterListener( list, sensor );
            }
        }
        // With the callback cleared, any event still delivered is dropped by the listener's null
        // check, and a later start would register listeners whose events are all discarded.
        this.setCallback( null );
        this.activity = null;
    }

    @Override
    public final Set< SensorType > getActiveSensors()
    {
        // The internal set itself is returned, so callers see, and can change, the provider's
        // active types.
        return this.sensorTypes;
    }

    @Override
    public final SimpleMatrix getRotationMatrix( final float xAcceleration, final float yAcceleration, final float zAcceleration )
    {
        // A new SimpleMatrix is zero-filled, so the result is (0, 0, 0) when no activity is
        // attached.
        final SimpleMatrix realValues = new SimpleMatrix( 3, 1 );

        if ( this.activity != null )
        {
            // x and y are swapped or negated according to the screen rotation, while z passes
            // through unchanged. For example, input (x=1, y=2, z=9.8) becomes (-2, 1, 9.8) at
            // ROTATION_90 and (-1, -2, 9.8) at ROTATION_180.
            switch ( this.activity.getWindowManager().getDefaultDisplay().getRotation() )
            {
                // Nominal orientation
                case Surface.ROTATION_0:
                    realValues.set( 0, xAcceleration );
                    realValues.set( 1, yAcceleration );
                    break;
                case Surface.ROTATION_90:
                    realValues.set( 0, -yAcceleration );
                    realValues.set( 1, xAcceleration );
                    break;
                case Surface.ROTATION_180:
                    realValues.set( 0, -xAcceleration );
                    realValues.set( 1, -yAcceleration );
                    break;
                case Surface.ROTATION_270:
                    realValues.set( 0, yAcceleration );
                    realValues.set( 1, -xAcceleration );
                    break;
            }

            // z is set for every rotation value, including one matching no case, in which case x
            // and y stay 0.
            realValues.set( 2, zAcceleration );
        }
        return realValues;
    }
}
