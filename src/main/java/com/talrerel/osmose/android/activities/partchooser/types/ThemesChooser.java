/*
 * Defines the themes page of the part chooser, keyed by CHOOSER_THEMES. Its content goes into the
 * themes container as a springboard items fragment, the page is not persistent, and its
 * springboard flag is always false.
 */
package com.talrerel.osmose.android.activities.partchooser.types;

import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items.SpringboardItemsFragment;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;

final public class ThemesChooser extends ChooserPage {
    public ThemesChooser() {
        super(chooserType);
    }

    public static ThemesChooser create() {
        return new ThemesChooser();
    }

    @Override
    protected final Fragment createFragment(final ContentKey key) {
        return SpringboardItemsFragment.newInstance(key);
    }

    @Override
    protected final boolean isPersistent() {
        return false;
    }

    @Override
    protected final boolean isSpringboardEnabled() {
        return false;
    }

    @Override
    protected final int getContainerId() {
        return R.id.chooser_container_themes;
    }

    /**
     * The constructor hands this key to ChooserPage, and PartChooserFragment uses the same key to
     * look this page's controller up.
     */
    public static final ActivityType.ControllerType chooserType = ActivityType.ControllerType.CHOOSER_THEMES;
}
