/*
 * Accessories variant of the photo-style chooser. It binds the accessories chooser type, takes the
 * catalog's accessories photo style to set the adapter's scale type, and supplies the accessories
 * empty and loading messages.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.base.photostyle;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.partchooser.types.AccessoriesChooser;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.PhotoStyle;

public final class AccessoriesPhotoStyleChooserFragment extends PhotoStyleChooserFragment {

    /**
     * Stores the navigation key in the fragment arguments under CHOOSER_NAVIGATION_ITEM_KEY, so
     * Android restores it when it recreates the fragment.
     */
    public static AccessoriesPhotoStyleChooserFragment newInstance(final ContentKey navigationItemKey) {
        final AccessoriesPhotoStyleChooserFragment fragment = new AccessoriesPhotoStyleChooserFragment();
        final Bundle extras = new Bundle();
        extras.putSerializable("CHOOSER_NAVIGATION_ITEM_KEY", navigationItemKey);
        fragment.setArguments(extras);
        return fragment;
    }

    public AccessoriesPhotoStyleChooserFragment() {
        super(AccessoriesChooser.chooserType);
    }

    @Override protected final String getEmptyMessage() {
        return this.getString(R.string.no_accessories);
    }

    /**
     * Called by the base class each time a selection updater runs, with the catalog of the current
     * configuration's furniture.
     */
    @Override protected final PhotoStyle photoStyleFor(final Catalog catalog) {
        return catalog.accessoriesPhotoStyle();
    }

    @Override protected final String getLoadingMessage() {
        return this.getString(R.string.no_accessories_loading);
    }
}
