/*
 * Per-frame marker results as parallel arrays, each pre-sized to one entry; index i of every array
 * describes the same marker.
 */
package com.talrerel.osmose.tracking.command.data;

import com.badlogic.gdx.math.Vector2;

/**
 * What a marker tracker found in one frame; each array holds one entry per marker.
 */
public final class TrackingFrame {
    /** Seconds since the tracker's first frame. */
    public float frameTime;
    public int markerCount;
    /**
     * Raw status codes in the numbering MarkerTypeConverter reads.
     */
    public int[] markerStates = new int[1];
    public float[] translationX = new float[1];
    public float[] translationY = new float[1];
    public float[] translationZ = new float[1];
    public float[] rotationX = new float[1];
    public float[] rotationY = new float[1];
    public float[] rotationZ = new float[1];
    public float[] scaleX = new float[1];
    public float[] scaleY = new float[1];
    public float[] scaleZ = new float[1];
    public Vector2[] targetPositions = {new Vector2()};
}
