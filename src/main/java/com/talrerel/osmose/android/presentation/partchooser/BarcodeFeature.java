package com.talrerel.osmose.android.presentation.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.camera.BarcodeTrackerFactory;

/** Contract for handling detection of barcodes. */
public interface BarcodeFeature extends ActivityType, BarcodeTrackerFactory.BarcodeListener {

    /** Readies the feature for scanning, in the normal opening mode. */
    void prepare();

    /** Barcode and its link state. */
    final class LinkState {
        /**
         * A new state starts as linked with no barcode.
         */
        public boolean linked = true;
        public Optional<String> barcode = Optional.absent();
    }
}
