/*
 * Creates one tracker per barcode that a Google Mobile Vision multi-processor detects. Each
 * tracker passes the barcode's raw value to the shared listener once, when that barcode first
 * appears.
 */
package com.talrerel.osmose.android.util.camera;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    /**
     * Read at each new detection rather than when the tracker is created, so setting or replacing
     * it also affects trackers already created. While it is null, scans are dropped.
     */
    public BarcodeListener listener;

    @Override
    public final Tracker<Barcode> create(final Barcode barcode) {
        return new BarcodeTracker();
    }

    public interface BarcodeListener {
        void onBarcodeScanned(String code);
    }

    private final class BarcodeTracker extends Tracker<Barcode> {
        @Override
        public final void onNewItem(final int detectionId, final Barcode item) {
            super.onNewItem(detectionId, item);
            if (listener != null) {
                listener.onBarcodeScanned(item.rawValue);
            }
        }
    }
}
