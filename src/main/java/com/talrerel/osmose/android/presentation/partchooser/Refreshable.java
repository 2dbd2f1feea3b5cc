package com.talrerel.osmose.android.presentation.partchooser;

/**
 * Handler for refreshing data
 */
public interface Refreshable {

    void refresh();

    void reset();

}
