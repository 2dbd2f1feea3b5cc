/*
 * Panel contract that loads slides, selects the current slide by focus type, reacts when home
 * loads or unloads, and receives photo-point callbacks.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.android.activities.home.HomeSlidesFragment;
import com.talrerel.osmose.android.util.views.PhotoPointCallback;

public interface PanelView extends PhotoPointCallback {
	void selectCurrentSlide( HomeSlidesFragment.FocusType focusType );

	void loadSlides();

	void onHomeLoaded();

	void onHomeUnloaded();
}
