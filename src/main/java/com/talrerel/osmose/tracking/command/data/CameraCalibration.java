/*
 * Mutable holder of two-element arrays, pre-allocated so values can be written in place.
 */
package com.talrerel.osmose.tracking.command.data;

/**
 * Camera intrinsics in pixels: image size and focal length, x then y.
 */
public final class CameraCalibration {
    public float[] imageSize = new float[2];
    public float[] focalLength = new float[2];
}
