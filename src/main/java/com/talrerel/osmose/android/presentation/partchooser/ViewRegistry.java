/*
 * Collects registered Android views and hands them back as a set.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import android.view.View;

import java.util.Set;

public interface ViewRegistry {
    void register(final View view);

    Set<View> getViews();
}
