/*
 * Builds the fragment for each ContentKey in the flow that uses SpringboardItemsFragment, with
 * tags from NavigationFragmentFactory.
 */
package com.talrerel.osmose.android.fragments.content.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items.SpringboardItemsFragment;
import com.talrerel.osmose.android.activities.furniture.chooser.base.photostyle.ShadesPhotoStyleAltChooserFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;

public final class SimpleItemsFragmentFactory extends NavigationFragmentFactory {
    public SimpleItemsFragmentFactory(Bundle bundle, int containerId, SelectionListener<ContentKey> selectionListener,
                                      FragmentHierarchy.FragmentManagerProvider fragmentManagerProvider, ActivityType.ControllerType controllerType) {
        super(bundle, containerId, selectionListener, fragmentManagerProvider, controllerType);
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy
    protected final Fragment createFragment(FragmentHierarchy.HierarchyItem hierarchyItem) {
        ContentKey contentKey = (ContentKey) hierarchyItem;
        // Ordinals 0, 1 and 4 (ALL_ITEMS_WITH_SECTIONS, SPRINGBOARD_ITEMS and ITEMS_OF_CATEGORY)
        // share SpringboardItemsFragment, and SECTION_LIST (2) opens
        // ShadesPhotoStyleAltChooserFragment. This relies on ContentType's declaration order.
        int ordinal = contentKey.type.ordinal();
        if (ordinal == 0 || ordinal == 1 || ordinal == 4) {
            return SpringboardItemsFragment.newInstance(contentKey);
        }
        if (ordinal == 2) {
            return ShadesPhotoStyleAltChooserFragment.newInstance(contentKey);
        }
        // CATEGORIES_OF_SECTION (3) is not handled here and throws, as would any constant added
        // later.
        throw new IllegalArgumentException("Unsupported content type : " + contentKey.type);
    }
}
