/*
 * Photo-style chooser bound to the themes chooser type. It still uses the catalog's shades photo
 * style and the shade empty and loading messages.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.base.photostyle;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.partchooser.types.ThemesChooser;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.PhotoStyle;

public final class ShadesPhotoStyleAltChooserFragment extends PhotoStyleChooserFragment {

    /**
     * Stores the navigation key in the arguments under CHOOSER_NAVIGATION_ITEM_KEY, the same key
     * the other chooser factories use.
     */
    public static ShadesPhotoStyleAltChooserFragment newInstance(final ContentKey navigationItemKey) {
        final ShadesPhotoStyleAltChooserFragment fragment = new ShadesPhotoStyleAltChooserFragment();
        final Bundle extras = new Bundle();
        extras.putSerializable("CHOOSER_NAVIGATION_ITEM_KEY", navigationItemKey);
        fragment.setArguments(extras);
        return fragment;
    }

    public ShadesPhotoStyleAltChooserFragment() {
        // The chooser type is the themes one, while the photo style and messages below are the
        // shade ones.
        super(ThemesChooser.chooserType);
    }

    @Override protected final String getEmptyMessage() {
        return this.getString(R.string.no_shade);
    }

    @Override protected final PhotoStyle photoStyleFor(final Catalog catalog) {
        // The base class reads this each time a selection updater runs, to set the adapter's scale
        // type.
        return catalog.shadesPhotoStyle();
    }

    @Override protected final String getLoadingMessage() {
        return this.getString(R.string.no_shade_loading);
    }
}
