/*
 * Defines the accessories page of the part chooser, keyed by CHOOSER_ACCESSORIES. Its content goes
 * into the accessories container as an items-with-sections fragment, it never uses a springboard,
 * and, unlike the shades and themes pages, it reports itself persistent.
 */
package com.talrerel.osmose.android.activities.partchooser.types;

import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items.ItemsWithSectionsFragment;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;

final public class AccessoriesChooser extends ChooserPage {
    public AccessoriesChooser() {
        super(chooserType);
    }

    public static AccessoriesChooser create() {
        return new AccessoriesChooser();
    }

    @Override
    protected final boolean isSpringboardEnabled() {
        return false;
    }

    @Override
    protected final Fragment createFragment(final ContentKey key) {
        return ItemsWithSectionsFragment.newInstance(key);
    }

    @Override
    protected final boolean isPersistent() {
        return true;
    }

    @Override
    protected final int getContainerId() {
        return R.id.chooser_container_accessories;
    }

    /**
     * The constructor hands this key to ChooserPage, and PartChooserFragment uses the same key to
     * look this page's controller up.
     */
    public static final ActivityType.ControllerType chooserType = ActivityType.ControllerType.CHOOSER_ACCESSORIES;
}
