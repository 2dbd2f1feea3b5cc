package com.talrerel.osmose.android.presentation.activity.catalog;

import com.talrerel.osmose.android.presentation.partchooser.RecapSender;

public interface CatalogHost {
    /**
     * Opens or closes the catalog host; the sender returned below belongs to this host.
     */
    void open();

    void close();

    /** Retrieves the RecapSender for this CatalogHost */
    RecapSender getSender();
}
