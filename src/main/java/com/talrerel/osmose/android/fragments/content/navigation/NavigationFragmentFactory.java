/*
 * Shared base for the three ContentKey fragment factories, supplying the string key for each
 * screen's fragment.
 */
package com.talrerel.osmose.android.fragments.content.navigation;

import android.os.Bundle;

import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;

abstract class NavigationFragmentFactory extends FragmentHierarchy {
    NavigationFragmentFactory(Bundle bundle, int containerId, SelectionListener selectionListener, FragmentManagerProvider fragmentManagerProvider, ActivityType.ControllerType controllerType) {
        super(bundle, containerId, selectionListener, fragmentManagerProvider, controllerType);
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy
    protected String keyOf(FragmentHierarchy.HierarchyItem hierarchyItem) {
        // Example: a SECTION_LIST key with no section or category, under a host whose name is H,
        // gives NavigationFragmentTag_SECTION_LIST_H_nosection_nocategory. A present section or
        // category contributes its hashCode instead, so keys equal by ContentKey.equals get the
        // same tag.
        ContentKey contentKey = (ContentKey) hierarchyItem;
        return "NavigationFragmentTag" + "_" + contentKey.type.name() + "_" + this.host.name() + "_" + (contentKey.section.isPresent() ? String.valueOf(contentKey.section.get().hashCode()) : "nosection") + "_" + (contentKey.category.isPresent() ? String.valueOf(contentKey.category.get().hashCode()) : "nocategory");
    }
}
