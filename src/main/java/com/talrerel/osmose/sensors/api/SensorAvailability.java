package com.talrerel.osmose.sensors.api;

/**
 * The SensorAvailability is use to provide information about sensor state
 */
public interface SensorAvailability
{
    /**
     * Implementations report whether each listed sensor kind can be used on the running device.
     */
    public boolean isAccelerometerAvailable();

    public boolean isGravityAvailable();

    public boolean isGyroscopeAvailable();

    public boolean isMagnetometerAvailable();

    public boolean isLightAvailable();

    public boolean isProximityAvailable();

    public void fillTrackingFrame( final SensorException frame );
}
