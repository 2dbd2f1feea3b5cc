/*
 * Shows the catalog background as one tagged fragment in a container: either an image loaded from
 * a URL or a fixed drawable, each drawn over a background color. The two static entry points look
 * up the current fragment by tag, compare the image stored in its arguments with the requested
 * one, and then add, replace or remove it with an optional slide animation. On each replacement
 * the color alternates between two resources, based on the color of the fragment being replaced.
 * The fragment arguments hold all its state. onCreateView reads them, sets the color, and then
 * loads the image with Glide.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.util.PhotoStyle;

/**
 * The catalog background, made out of an image shown over a background color.
 */
public final class CatalogBackgroundFragment extends BaseFragment {
    private static final String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";
    private static final String IMAGE_ID_KEY = "IMAGE_ID_KEY";
    private static final String BACKGROUND_COLOR_KEY = "BACKGROUND_COLOR_KEY";
    /**
     * Both entry points find the single background fragment under this tag, so every add and
     * replace must use it.
     */
    private static final String CATALOG_FRAGMENT_BACKGROUND_TAG = "CatalogFragmentBackgroundTag";

    /**
     * These options are shared by every load. A size multiplier of 0.75 makes Glide decode at
     * three quarters of the target size, so a 1000 px wide view gets an image about 750 px wide.
     */
    private static final RequestOptions centerCropOptions = PhotoUtilsKt.createRequestOptions(PhotoStyle.CENTER_CROP).sizeMultiplier(0.75f);

    /**
     * Shows the given image as catalog background, replacing the current one if it differs.
     * If the url is null, this will explicitly remove existing background.
     */
    public static void showBackground(
            FragmentManager fragmentManager,
            String url,
            ViewUtils.Direction direction
    ) {
        // The cast assumes that only this class is ever added under the tag.
        CatalogBackgroundFragment fragment = (CatalogBackgroundFragment) fragmentManager
                .findFragmentByTag(CATALOG_FRAGMENT_BACKGROUND_TAG);
        // A non-null URL adds or replaces the fragment. A null URL can only remove it.
        if (url != null) {
            if (fragment == null) {
                // The first background always starts on R.color.background, so the first
                // replacement switches to the darker color.
                CatalogBackgroundFragment newFragment = newImageInstance(url, R.color.background);
                applyTransition(direction, fragmentManager.beginTransaction())
                        .add(R.id.fragment_catalog_background_container, newFragment, CATALOG_FRAGMENT_BACKGROUND_TAG)
                        .commitAllowingStateLoss();
            } else {
                Bundle arguments = fragment.getArguments();
                // If the arguments or the key are missing, oldUrl is null. A null never equals the
                // non-null url, so that fragment is always replaced.
                String oldUrl = arguments != null ? arguments.getString(IMAGE_PATH_KEY, null) : null;
                // If the URL is the same, nothing happens: no new transaction, no reload and no
                // animation.
                if (!url.equals(oldUrl)) {
                    // The color alternates. If the old fragment used background, the new one gets
                    // background_darker, and the reverse. This way consecutive backgrounds differ
                    // while the new image loads over the old one.
                    CatalogBackgroundFragment newFragment = fragment.getBackgroundColor() == R.color.background
                            ? newImageInstance(url, R.color.background_darker)
                            : newImageInstance(url, R.color.background);
                    // commitAllowingStateLoss also commits after the activity state has been
                    // saved. The change may then be lost if the activity is restored.
                    applyTransition(direction, fragmentManager.beginTransaction())
                            .replace(R.id.fragment_catalog_background_container, newFragment, CATALOG_FRAGMENT_BACKGROUND_TAG)
                            .commitAllowingStateLoss();
                }
            }
        } else if (fragment != null) {
            // A null URL with no fragment present does nothing.
            applyTransition(direction, fragmentManager.beginTransaction())
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Shows the default catalog background image, replacing the current background if it is not
     * already the default one.
     */
    public static void updateBackground(
            FragmentManager fragmentManager,
            ViewUtils.Direction direction
    ) {
        CatalogBackgroundFragment fragment = (CatalogBackgroundFragment) fragmentManager
                .findFragmentByTag(CATALOG_FRAGMENT_BACKGROUND_TAG);
        if (fragment != null) {
            Bundle arguments = fragment.getArguments();
            // Fragments built by newImageInstance have no IMAGE_ID_KEY, so they read as -1 and are
            // always replaced by the default drawable.
            int oldId = arguments != null ? arguments.getInt(IMAGE_ID_KEY, -1) : -1;
            // If the default drawable is already shown, the current fragment and its color are
            // kept.
            if (R.drawable.catalog_background != oldId) {
                // Uses the same color alternation as showBackground, so switching between a URL
                // image and the default image also changes the color.
                CatalogBackgroundFragment newFragment = fragment.getBackgroundColor() == R.color.background
                        ? newColorInstance(R.color.background_darker)
                        : newColorInstance(R.color.background);
                applyTransition(direction, fragmentManager.beginTransaction())
                        .replace(R.id.fragment_catalog_background_container, newFragment, CATALOG_FRAGMENT_BACKGROUND_TAG)
                        .commitAllowingStateLoss();
            }
        } else {
            // When there is no background yet, the default drawable starts on R.color.background.
            CatalogBackgroundFragment newFragment = newColorInstance(R.color.background);
            applyTransition(direction, fragmentManager.beginTransaction())
                    .add(R.id.fragment_catalog_background_container, newFragment, CATALOG_FRAGMENT_BACKGROUND_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A null direction leaves the transaction without custom animations. REVERSE slides to the
     * right, and every other value slides to the left. The same pair of animations is used for
     * both the normal and the back-stack pop transitions.
     */
    private static FragmentTransaction applyTransition(ViewUtils.Direction direction, FragmentTransaction transaction) {
        if (direction == null) {
            return transaction;
        } else {
            switch (direction) {
                case REVERSE:
                    return transaction.setCustomAnimations(
                            R.anim.slide_in_right_fast,
                            R.anim.slide_out_right_fast,
                            R.anim.slide_in_right_fast,
                            R.anim.slide_out_right_fast
                    );
                default:
                    return transaction.setCustomAnimations(
                            R.anim.slide_in_left_fast,
                            R.anim.slide_out_left_fast,
                            R.anim.slide_in_left_fast,
                            R.anim.slide_out_left_fast
                    );
            }
        }
    }

    /**
     * Instantiate a new fragment instance with an image background.
     */
    private static CatalogBackgroundFragment newImageInstance(String imageUrl, int backgroundColor) {
        // Only IMAGE_PATH_KEY and the color are stored. Because there is no image id, onCreateView
        // takes the URL branch.
        CatalogBackgroundFragment fragment = new CatalogBackgroundFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_PATH_KEY, imageUrl);
        args.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Instantiate a new fragment instance with the default catalog background image.
     */
    private static CatalogBackgroundFragment newColorInstance(int backgroundColor) {
        CatalogBackgroundFragment fragment = new CatalogBackgroundFragment();
        Bundle args = new Bundle();
        // Stores the drawable resource id. Its presence is what updateBackground checks to
        // recognize the default background.
        args.putInt(IMAGE_ID_KEY, R.drawable.catalog_background);
        args.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor. The arguments
     * bundle then restores the image and color.
     */
    public CatalogBackgroundFragment() {
        super();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup root, Bundle savedInstanceState) {
        ViewUtils.setBackgroundKeepPadding(root, null);
        final ViewGroup parent = (ViewGroup) inflater.inflate(
                R.layout.fragment_catalog_background,
                root,
                false
        );
        // Assumes the first child of the inflated layout is the TalrerelImageView.
        TalrerelImageView imageView = (TalrerelImageView) parent.getChildAt(0);

        Bundle args = getArguments();
        if (args != null) {
            // Paints the stored color resource behind the image. It falls back to
            // R.color.background when the key is absent.
            parent.setBackgroundResource(args.getInt(BACKGROUND_COLOR_KEY, R.color.background));
            // The URL takes precedence over the drawable id. The factories never set both keys.
            if (args.containsKey(IMAGE_PATH_KEY)) {
                // thumbnail(0.1f) first shows a copy at a tenth of the target size. Returning
                // false from both callbacks lets Glide still deliver the result to the target as
                // usual.
                imageView.set(Glide.with(this)
                        .load(args.getString(IMAGE_PATH_KEY))
                        .apply(centerCropOptions)
                        .thumbnail(0.1f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                // ViewUtils.clearBackgroundDelayed is called on the layout only
                                // after an image is ready.
                                ViewUtils.clearBackgroundDelayed(parent);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
                                // On a failed load nothing is called, so the color set above stays
                                // visible.
                                return false;
                            }
                        }));
            } else if (args.containsKey(IMAGE_ID_KEY)) {
                imageView.set(Glide.with(this)
                        .load(args.getInt(IMAGE_ID_KEY))
                        .apply(centerCropOptions)
                        .thumbnail(0.1f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                ViewUtils.clearBackgroundDelayed(parent);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
                                return false;
                            }
                        }));
            }
        }

        // If there are no arguments, the layout is returned with no color or image set by this
        // method.
        return parent;
    }

    /**
     * Returns R.color.background when there are no arguments or no key. The next fragment
     * therefore alternates to background_darker.
     */
    private int getBackgroundColor() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getInt(BACKGROUND_COLOR_KEY, R.color.background);
        }
        return R.color.background;
    }
}
