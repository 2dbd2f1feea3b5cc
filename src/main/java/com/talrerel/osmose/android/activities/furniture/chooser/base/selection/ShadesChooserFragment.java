/*
 * Shade chooser with multiple selection, bound to the shades chooser type. It supplies the shade
 * empty and loading messages.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.base.selection;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.partchooser.types.ShadesChooser;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.sealy.R;

public final class ShadesChooserFragment extends MultipleSelectionChooserFragment {
    /**
     * Stores the navigation key in the arguments under CHOOSER_NAVIGATION_ITEM_KEY, so Android
     * restores it when it recreates the fragment.
     */
    public static ShadesChooserFragment newInstance(final ContentKey navigationItemKey) {
        final ShadesChooserFragment fragment = new ShadesChooserFragment();
        final Bundle extras = new Bundle();
        extras.putSerializable("CHOOSER_NAVIGATION_ITEM_KEY", navigationItemKey);
        fragment.setArguments(extras);
        return fragment;
    }

    public ShadesChooserFragment() {
        // Binds the shades chooser type, while the category and selection handling come from the
        // parent class.
        super(ShadesChooser.chooserType);
    }

    @Override protected final String getEmptyMessage() {
        return this.getString(R.string.no_shade);
    }

    @Override protected final String getLoadingMessage() {
        return this.getString(R.string.no_shade_loading);
    }
}
