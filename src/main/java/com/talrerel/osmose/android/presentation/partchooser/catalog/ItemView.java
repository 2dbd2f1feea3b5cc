/*
 * Marker type that adds nothing to ActivityType.
 */
package com.talrerel.osmose.android.presentation.partchooser.catalog;

import com.talrerel.osmose.android.presentation.partchooser.ActivityType;

public interface ItemView extends ActivityType {}
