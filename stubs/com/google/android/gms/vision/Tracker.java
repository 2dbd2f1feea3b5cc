/* Stand-in for Play Services vision's Tracker (not to be had here): follows one detected item. */
package com.google.android.gms.vision;

/**
 * Lacks the real Tracker's onMissing.
 */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onDone() {
    }
}
