/*
 * Pre-allocated two-element arrays; pixel size is integral, sensor size fractional.
 */
package com.talrerel.osmose.tracking.command.data;

/**
 * Camera image size in pixels and sensor size, width then height.
 */
public final class CameraSize {
    public int[] pixelSize = new int[2];
    public float[] sensorSize = new float[2];
}
