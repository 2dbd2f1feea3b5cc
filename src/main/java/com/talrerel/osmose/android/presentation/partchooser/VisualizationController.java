/*
 * Visualization controller contract: libGDX fragment callbacks plus the ActivityType lifecycle,
 * with intent handling.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

public interface VisualizationController extends AndroidFragmentApplication.Callbacks, ActivityType {

    void handleIntent(Intent intent);

}
