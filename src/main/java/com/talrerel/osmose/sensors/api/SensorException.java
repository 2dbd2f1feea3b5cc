package com.talrerel.osmose.sensors.api;

/**
 * Exception carrying an error code and a message about a sensor problem.
 */
public final class SensorException extends Exception
{
    /**
     * @param error error code
     * @param message error message
     */
    public SensorException( final int error, final String message )
    {
        super( message );
        this.errorCode = error;
        // The message is kept both in the Exception itself and in this public field.
        this.message = message;
    }

    /**
     * The only constructor always overwrites these defaults, so -1 and the empty string are never
     * observed.
     */
    private int errorCode = -1;
    public String message = "";
}
