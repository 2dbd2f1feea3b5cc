/*
 * Stand-in for Play Services vision's BarcodeDetector (not to be had here: a device's detection
 * service): recognises nothing by itself; the codes it is given (Detector.receiveDetections) go
 * to its processor.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    public static class Builder {
        /**
         * The context goes unused here, unlike the real builder.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
