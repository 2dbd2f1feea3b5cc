/*
 * Builds the fragment for each ContentKey in the categories navigation flow, choosing the screen
 * by the key's ContentType; tag naming is inherited from NavigationFragmentFactory.
 */
package com.talrerel.osmose.android.fragments.content.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items.ItemsFragment;
import com.talrerel.osmose.android.activities.furniture.chooser.base.photostyle.ShadesPhotoStyleChooserFragment;
import com.talrerel.osmose.android.activities.furniture.chooser.base.selection.ShadesChooserFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;

public final class CategoriesFragmentFactory extends NavigationFragmentFactory {
    public CategoriesFragmentFactory(Bundle bundle, int containerId, SelectionListener<ContentKey> selectionListener,
                                     FragmentHierarchy.FragmentManagerProvider fragmentManagerProvider, ActivityType.ControllerType controllerType) {
        super(bundle, containerId, selectionListener, fragmentManagerProvider, controllerType);
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy
    protected final Fragment createFragment(FragmentHierarchy.HierarchyItem hierarchyItem) {
        ContentKey contentKey = (ContentKey) hierarchyItem;
        // Dispatch is on ordinal, so it depends on ContentType's declaration order. Ordinals 0, 1
        // and 4 are ALL_ITEMS_WITH_SECTIONS, SPRINGBOARD_ITEMS and ITEMS_OF_CATEGORY and get
        // ItemsFragment. 2 is SECTION_LIST and 3 is CATEGORIES_OF_SECTION. Reordering or inserting
        // constants silently changes which fragment opens.
        int ordinal = contentKey.type.ordinal();
        if (ordinal == 0 || ordinal == 1 || ordinal == 4) {
            return ItemsFragment.newInstance(contentKey);
        }
        if (ordinal == 2) {
            return ShadesPhotoStyleChooserFragment.newInstance(contentKey);
        }
        if (ordinal == 3) {
            return ShadesChooserFragment.newInstance(contentKey);
        }
        // Only an ordinal above 4, which a newly added constant would produce, ends here.
        throw new IllegalArgumentException("Unsupported content type : " + contentKey.type);
    }
}
