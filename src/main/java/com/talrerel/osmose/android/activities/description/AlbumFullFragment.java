/*
 * Shows the furniture's album photos full screen in a pager and closes the album when the user
 * taps either the background or a photo. On attach it looks up the catalog controller, takes its
 * configuration presenter and registers itself there; on detach it releases both. In between, the
 * presenter may call dismiss to reload the photos. dismiss only has an effect once the view is
 * created, since the adapter exists only from then on.
 */
package com.talrerel.osmose.android.activities.description;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.InnersenseViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.PhotoPagerAdapter;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.ConfigurationView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.Dismissable;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.util.PhotoStyle;

/**
 * Configuration full album fragment.
 */
public final class AlbumFullFragment extends BaseFragment implements Dismissable {
    private CatalogView component;
    private ConfigurationView presenter;

    private PhotoPagerAdapter photosAdapter;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        // The controller and targetedController come from BaseFragment; the result is cast to
        // CatalogView, so the target must be a catalog controller.
        component = (CatalogView) controller.getController(targetedController);
        presenter = component.getConfigurationView();
        presenter.register(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate views
        final View frame = inflater.inflate(R.layout.fragment_description_album_full, container, false);
        // Tapping outside the pages asks the presenter to hide the album.
        frame.setOnClickListener(v -> presenter.hideAlbum());

        final InnersenseViewPager pager = frame.findViewById(R.id.fragment_description_album_full_pager);
        photosAdapter = new PhotoPagerAdapter();
        photosAdapter.setScaleType(PhotoStyle.FIT_CENTER);
        photosAdapter.setBitmapConfig(Bitmap.Config.ARGB_8888);
        photosAdapter.hideSelection();

        // Without a configuration the pager is simply left empty.
        if (presenter.getState().hasConfiguration()) {
            photosAdapter.addPhotos(presenter.getState().configuration.furniture().albumPhotos());
        }

        // The adapter's listeners receive a name and an index; any photo tap also hides the album.
        photosAdapter.listeners.add((name, index) -> presenter.hideAlbum());
        pager.setAdapter(photosAdapter);

        // Prepare
        final int startingPosition = getArguments().getInt("INITIAL_POSITION_KEY", 0);
        // The pager already opens on page 0, so only a nonzero position such as 3 needs an
        // explicit move.
        if (startingPosition != 0) {
            pager.setCurrentItem(startingPosition);
        }

        return frame;
    }

    @Override
    public final void onDetach() {
        component.removeListener(this);
        component = null;

        presenter.unregister(this);
        presenter = null;

        super.onDetach();
    }

    @Override
    public final void dismiss() {
        // photosAdapter is still null before onCreateView, so the refresh is skipped then;
        // afterwards the old photos are cleared first so the reload does not append them a second
        // time.
        if (presenter.getState().hasConfiguration() && photosAdapter != null) {
            photosAdapter.clearPhotos();
            photosAdapter.addPhotos(presenter.getState().configuration.furniture().albumPhotos());
        }
    }
}
