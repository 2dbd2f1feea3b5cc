/*
 * Callback contract for gesture input. It has one method per event (start, drag, scale, pinch,
 * zoom, rotate, tilt, move, end, cancel and reset), and each method receives the values that event
 * reports.
 */
package com.talrerel.assets.json;

public interface
GestureListener {
             void
onStart();
    
             void
onScale(float scale);
    
             void
onDrag(float x, float y);

             void
onEnd();

             void
onZoom(float zoom);

             void
onRotate(float horizontalAngle, float verticalAngle);

             void
onReset();

             void
onTilt(float horizontalAngle);

             void
onMove(float forward, float strafe);

             void
onCancel();

             void
onPinch(float deltaScale, float scale);

}
