/*
 * Builds the fragment for each ContentKey in the flow that uses ItemsWithSectionsFragment, with
 * tags from NavigationFragmentFactory.
 */
package com.talrerel.osmose.android.fragments.content.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items.ItemsWithSectionsFragment;
import com.talrerel.osmose.android.activities.furniture.chooser.base.photostyle.AccessoriesPhotoStyleChooserFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;

public final class ItemsWithSectionsFragmentFactory extends NavigationFragmentFactory {
    public ItemsWithSectionsFragmentFactory(Bundle bundle, int containerId, SelectionListener<ContentKey> selectionListener,
                                            FragmentHierarchy.FragmentManagerProvider fragmentManagerProvider, ActivityType.ControllerType controllerType) {
        super(bundle, containerId, selectionListener, fragmentManagerProvider, controllerType);
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy
    protected final Fragment createFragment(FragmentHierarchy.HierarchyItem hierarchyItem) {
        ContentKey contentKey = (ContentKey) hierarchyItem;
        // By ContentType ordinal: ALL_ITEMS_WITH_SECTIONS, SPRINGBOARD_ITEMS and ITEMS_OF_CATEGORY
        // (0, 1 and 4) open ItemsWithSectionsFragment, and SECTION_LIST (2) opens
        // AccessoriesPhotoStyleChooserFragment.
        int ordinal = contentKey.type.ordinal();
        if (ordinal == 0 || ordinal == 1 || ordinal == 4) {
            return ItemsWithSectionsFragment.newInstance(contentKey);
        }
        if (ordinal == 2) {
            return AccessoriesPhotoStyleChooserFragment.newInstance(contentKey);
        }
        // CATEGORIES_OF_SECTION (ordinal 3) has no screen in this flow and lands here. So a
        // ContentKey built from a category with subcategories throws when it is navigated to
        // through this factory.
        throw new IllegalArgumentException("Unsupported content type : " + contentKey.type);
    }
}
