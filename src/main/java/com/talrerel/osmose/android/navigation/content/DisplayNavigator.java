/*
 * Maps navigation requests onto fragments for a fragment hierarchy. keyOf builds a string tag from
 * the request's category id, display mode and the inherited host. createFragment picks the
 * fragment class from the request's content type, and falls back to the display mode when the
 * content type is OTHER. Both methods cast the item to NavigationRequest, so the hierarchy must
 * only be given NavigationRequest items or a ClassCastException follows.
 */
package com.talrerel.osmose.android.navigation.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.CatalogsFragment;
import com.talrerel.osmose.android.activities.fragments.catalog.CategoriesFragment;
import com.talrerel.osmose.android.activities.catalog.FurnitureFragment;
import com.talrerel.osmose.android.activities.catalog.OptissimeDoorCountFragment;
import com.talrerel.osmose.android.activities.catalog.ParametricDimensionsFragment;
import com.talrerel.osmose.android.activities.catalog.ParametricItemCountFragment;
import com.talrerel.osmose.android.activities.description.FurnitureDescriptionFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;

public final class DisplayNavigator extends FragmentHierarchy {

    public DisplayNavigator(final Bundle savedInstanceState,
                            final int containerId,
                            final SelectionListener selectionListener,
                            final FragmentManagerProvider fragmentManagerProvider,
                            final ActivityType.ControllerType controllerType) {

        super(savedInstanceState, containerId, selectionListener, fragmentManagerProvider, controllerType);
    }

    @Override
    protected final String keyOf(final HierarchyItem baseItem) {
        final NavigationRequest item = (NavigationRequest) baseItem;
        final StringBuilder builder = new StringBuilder();
        builder.append("NavigationFragmentTag_");
        // An absent category is written as -1, the same sentinel NavigationRequest uses, so
        // category 42 in DIRECT_CHILDREN gives "NavigationFragmentTag_42_DIRECT_CHILDREN_"
        // followed by the host's name. Requests without a category that share a display mode and
        // host get the same tag.
        if (item.getCategory().isPresent())
            builder.append(item.getCategory().get().id());
        else builder.append(-1L);

        builder.append("_");
        builder.append(item.getDisplayMode().name());
        builder.append("_");
        builder.append(this.host.name());
        return builder.toString();
    }

    @Override
    protected final Fragment createFragment(final HierarchyItem baseItem) {
        final NavigationRequest item = (NavigationRequest) baseItem;
        // The content type was fixed by the NavigationRequest constructor from the display mode,
        // and CATEGORIES and MAIN_CATEGORIES share one fragment class.
        switch (item.contentType) {
            case CATALOGS:
                return CatalogsFragment.newInstance(this.host);
            case CATEGORIES:
            case MAIN_CATEGORIES:
                return CategoriesFragment.newInstance(item, this.host);
            case CONFIGURATION:
                return FurnitureDescriptionFragment.newInstance(item, this.host);
            case FURNITURES:
                return FurnitureFragment.newInstance(item, this.host);
            case OTHER:
                // OTHER is assigned only for the four parametric display modes, so this inner
                // switch tells those modes apart.
                final NavigationRequest.DisplayMode displayMode = item.getDisplayMode();
                switch (displayMode) {
                    // Dimensions
                    case PARAMETRIC_DIMENSIONS:
                    // Both dimension modes use the same fragment, which receives the request and
                    // can read its display mode itself.
                    case PARAMETRIC_DIMENSIONS_OPTISSIME:
                        return ParametricDimensionsFragment.newInstance(item, this.host);
                    case PARAMETRIC_ITEM_COUNT:
                        return ParametricItemCountFragment.newInstance(item, this.host);
                    // Optissimes
                    case PARAMETRIC_ITEM_COUNT_OPTISSIME:
                        // This factory is reached through the class's Companion object rather than
                        // as a plain static method.
                        return OptissimeDoorCountFragment.Companion.newInstance(item, this.host);
                    default:
                        throw new IllegalArgumentException("Unsupported display mode : "
                                + item.getDisplayMode());
                }
            // All six ContentType values have a case above, so this default only guards against a
            // value being added later without a matching fragment.
            default:
                throw new IllegalArgumentException("Unsupported content type : "
                        + item.contentType);
        }
    }
}
