/*
 * Controller contract combining ActivityType's lifecycle with furniture-selection callbacks,
 * opened in a BaseFragment.OpeningMode.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.e.listeners.FurnitureSelectListener;

public interface FurnitureChooser extends ActivityType, FurnitureSelectListener {

    void open(final BaseFragment.OpeningMode comeAsA);
}
