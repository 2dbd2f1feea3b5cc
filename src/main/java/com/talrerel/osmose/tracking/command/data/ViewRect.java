/*
 * Three pre-allocated two-element int arrays, filled in place rather than replaced.
 */
package com.talrerel.osmose.tracking.command.data;

/**
 * Rectangle of the camera view on screen (lower and upper corners) and its offset, x then y.
 */
public final class ViewRect {
    public int[] lowerBound = new int[2];
    public int[] upperBound = new int[2];
    public int[] offset = new int[2];
}
