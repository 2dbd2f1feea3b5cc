/*
 * Defines the shades page of the part chooser, keyed by CHOOSER_SHADES. Its content goes into the
 * shades container as a plain items fragment, and the page is not persistent. Whether it uses a
 * springboard follows a global configuration flag.
 */
package com.talrerel.osmose.android.activities.partchooser.types;

import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items.ItemsFragment;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;

final public class ShadesChooser extends ChooserPage {
    public ShadesChooser() {
        super(chooserType);
    }

    public static ShadesChooser create() {
        return new ShadesChooser();
    }

    @Override
    protected final boolean isSpringboardEnabled() {
        // The static flag is read on every call, so a change to it affects later checks.
        return ModelConfiguration.enableShadeSpringboard;
    }

    @Override
    protected final Fragment createFragment(final ContentKey key) {
        return ItemsFragment.newInstance(key);
    }

    @Override
    protected final boolean isPersistent() {
        return false;
    }

    @Override
    protected final int getContainerId() {
        return R.id.chooser_container_shades;
    }

    /**
     * The constructor hands this key to ChooserPage, and PartChooserFragment uses the same key to
     * look this page's controller up.
     */
    public static final ActivityType.ControllerType chooserType = ActivityType.ControllerType.CHOOSER_SHADES;
}
