/*
 * Builds a detail popup for a furniture item or a point of information inside a container view,
 * fading it in and out and reusing one inflated layout across items. A small state machine drives
 * it: NONE until the details layout is inflated, CREATED once inflated but hidden, and DISPLAYED
 * after show(). PopupContent adapts either model to the fields the popup binds, and
 * ItemPopupListener receives the button clicks. The state and the embedded PopupArrows are saved
 * into a Bundle under keys prefixed with the owner's string form, so onAttach can re-inflate the
 * layout when a state other than NONE was saved.
 */
package com.talrerel.osmose.android.util.popup;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.PhotoPagerAdapter;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageButton;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.android.util.views.layouts.FixedViewPager;
import com.talrerel.osmose.core.model.objects.runtime.price.FurniturePrices;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.Collection;

public final class ItemPopup extends ViewComponent {
    private View photosContainer;
    private FixedViewPager photoPager;
    /**
     * Set by onLoaded() and read only when the details layout is inflated, where it feeds the last
     * two corner-radius flags. Changing it has no effect on a layout that is already inflated.
     */
    public boolean loaded;
    private PopupArrows arrows;
    private TextView descriptionView;

    private TextView nameView;

    private TextView priceView;

    private TalrerelImageButton visualizeButton;

    private TalrerelImageButton infosButton;

    private TalrerelImageButton closeButton;

    private PopupState state;

    private ViewGroup container;

    private PhotoPagerAdapter photoAdapter;

    private View background;

    /**
     * Prefixes keys with the owner's toString so that several popups can save state in one Bundle
     * without overwriting each other.
     */
    private String withTag(String value) {
        return tag + value;
    }

    private final String tag;

    public ItemPopup(Object owner) {
        super();
        tag = owner.toString();
    }

    @Override
    public final void onAttach(final View view, final Bundle savedInstanceState) {
        container = (ViewGroup) view;
        // Starts invisible; show() fades it in.
        container.setAlpha(0f);
        photoAdapter = new PhotoPagerAdapter();
        photoAdapter.setScaleType(PhotoStyle.FIT_CENTER);
        photoAdapter.setBitmapConfig(Bitmap.Config.ARGB_8888);
        photoAdapter.hideSelection();
        arrows = new PopupArrows(withTag("PopupArrows"), R.id.item_popup_next, R.id.item_popup_previous);
        if (savedInstanceState != null) {
            state = (PopupState) savedInstanceState.getSerializable(withTag("ITEM_POPUP_DETAILS_STATE_KEY"));
        } else {
            state = PopupState.NONE;
        }
        // A saved CREATED or DISPLAYED state re-inflates the layout with the same Bundle, so
        // PopupArrows can restore its icon state. The content itself is not bound again until
        // show() is called.
        if (state != PopupState.NONE) {
            inflateDetails(savedInstanceState);
        }
    }

    @Override
    public final void onDetach() {
        // Drops every view reference. The state field is kept until the next onAttach overwrites
        // it.
        container = null;
        photoAdapter = null;
        nameView = null;
        priceView = null;
        descriptionView = null;
        photosContainer = null;
        background = null;
        // The pager exists only after details were inflated, so it is unhooked from the arrows
        // before the reference is dropped.
        if (photoPager != null) {
            photoPager.setAlbumArrows(null);
            photoPager = null;
        }
        arrows.detach();
        infosButton = null;
        visualizeButton = null;
        closeButton = null;
    }

    public final void saveState(final Bundle outState) {
        // Writes nothing while detached.
        if (attached) {
            outState.putSerializable(withTag("ITEM_POPUP_DETAILS_STATE_KEY"), state);
            arrows.saveState(outState);
        }
    }

    public final void onLoaded() {
        loaded = true;
    }

    /**
     * Inflates the layout on first use, then binds the content. If the popup is already visible
     * and animation is requested, it fades out over 100 ms, rebinds in the fade-out's end action
     * and fades back in over 100 ms, so the content swap is not seen. Otherwise it binds at once
     * and fades in using the given mode.
     */
    public final void show(final ItemPopupListener itemPopupListener, final PopupContent furniture,
        final ViewUtils.AnimationMode animationMode) {
        if (!attached) {
            return;
        }
        if (state == PopupState.NONE) {
            inflateDetails(null);
        }
        if (state == PopupState.DISPLAYED && animationMode == ViewUtils.AnimationMode.ANIMATE) {
            final ViewUtils.AnimationBuilder fadeOut = ViewUtils.AnimationBuilder.create(container,
                ViewUtils.AnimationType.ALPHA_OUT);
            fadeOut.duration = 100L;
            fadeOut.endAction = () -> {
                bindDetails(itemPopupListener, furniture);
                final ViewUtils.AnimationBuilder fadeIn = ViewUtils.AnimationBuilder.create(container,
                    ViewUtils.AnimationType.ALPHA_IN);
                fadeIn.duration = 100L;
                fadeIn.start();
            };
            fadeOut.start();
        } else {
            bindDetails(itemPopupListener, furniture);
            if (attached) {
                final ViewUtils.AnimationBuilder fadeIn = ViewUtils.AnimationBuilder.create(container,
                    ViewUtils.AnimationType.ALPHA_IN);
                fadeIn.mode = animationMode;
                fadeIn.start();
            }
        }
        // The state becomes DISPLAYED right away, before a cross-fade's end action has run.
        state = PopupState.DISPLAYED;
    }

    /**
     * Returns false without animating when detached or when nothing is displayed (NONE or
     * CREATED), and true after starting the fade-out. The inflated layout is kept and the state
     * drops back to CREATED, so the next show() skips inflation.
     */
    public final boolean hide(final ViewUtils.AnimationMode animationMode) {
        if (!attached) {
            return false;
        }
        switch (state) {
            case NONE:
            case CREATED:
                return false;
            default:
                if (attached) {
                    final ViewUtils.AnimationBuilder fadeOut = ViewUtils.AnimationBuilder.create(container,
                        ViewUtils.AnimationType.ALPHA_OUT);
                    fadeOut.mode = animationMode;
                    fadeOut.start();
                }
                state = PopupState.CREATED;
                return true;
        }
    }

    private void inflateDetails(final Bundle savedState) {
        // Cleared first so that re-inflating never stacks a second details layout in the
        // container.
        container.removeAllViews();
        final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_popup_details, container, false);
        nameView = view.findViewById(R.id.item_popup_name);
        priceView = view.findViewById(R.id.item_popup_price);
        descriptionView = view.findViewById(R.id.item_popup_description);
        photosContainer = view.findViewById(R.id.item_popup_details_photos);
        background = view.findViewById(R.id.item_popup_background);
        // The last two flags follow loaded, so the corners depend on whether onLoaded() ran before
        // this inflation.
        ViewUtils.applyCornerRadius(background, background.getResources()
            .getDimensionPixelSize(R.dimen.button_rounded_radius), true, true, loaded, loaded);
        photoPager = view.findViewById(R.id.item_popup_photos);
        // The arrows are attached only when the layout contains the photo pager, and they receive
        // the saved Bundle so their icon state is restored.
        if (photoPager != null) {
            arrows.attach(view, savedState);
            photoPager.setAlbumArrows(arrows);
        }
        infosButton = view.findViewById(R.id.item_popup_infos);
        visualizeButton = view.findViewById(R.id.item_popup_visualize);
        closeButton = view.findViewById(R.id.item_popup_close);
        container.addView(view);
        // Keeps DISPLAYED when re-inflating a popup that was restored as displayed; otherwise
        // marks the layout as created but hidden.
        if (state != PopupState.DISPLAYED) {
            state = PopupState.CREATED;
        }
    }

    /**
     * Fills every view from the content and replaces the button listeners, so the popup can be
     * rebound to another item without re-inflating. The listeners capture this content, so clicks
     * report the item bound last.
     */
    private void bindDetails(final ItemPopupListener itemPopupListener,
        final PopupContent furniture) {
        nameView.setText(furniture.getName());
        final Optional<String> price = furniture.getPrice();
        if (price.isPresent()) {
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceView.setVisibility(View.GONE);
        }
        // orNull clears any price text left from a previous item when the price is absent.
        priceView.setText(price.orNull());
        descriptionView.setText(furniture.getDescription().orNull());
        // The adapter is emptied first so photos of the previous item don't remain; the photo area
        // is hidden when the new item has none.
        photoAdapter.clearPhotos();
        photoAdapter.addPhotos(furniture.getPhotos());
        photosContainer.setVisibility(furniture.getPhotos()
            .isEmpty() ? View.GONE : View.VISIBLE);
        // The pager is configured again on every bind, before the adapter is assigned.
        photoPager.pendingItem = 0;
        photoPager.setLoopEnabled(true);
        photoPager.setAnimationDuration(400);
        photoPager.setAdapter(photoAdapter);
        // Each button is shown only when the content supports it: a datasheet for infos,
        // displayability for visualize.
        infosButton.setVisibility(furniture.hasDatasheet() ? View.VISIBLE : View.GONE);
        infosButton.setOnClickListener(v -> itemPopupListener.onInfosClicked(furniture));
        visualizeButton.setVisibility(furniture.isDisplayable() ? View.VISIBLE : View.GONE);
        visualizeButton.setOnClickListener(v -> itemPopupListener.onVisualizeClicked(furniture));
        closeButton.setOnClickListener(v -> itemPopupListener.onClose());
    }

    private enum PopupState {
        NONE, CREATED, DISPLAYED
    }

    public static final class FurnitureContent implements PopupContent {
        public final Furniture furniture;

        public FurnitureContent(final Furniture furniture) {
            this.furniture = furniture;
        }

        @Override
        public final Optional<String> getPrice() {
            // Price text is given only when the furniture allows showing a price; otherwise the
            // result is absent and bindDetails hides the price view.
            if (furniture.displayPrice()) {
                return Optional.of(FurniturePrices.priceAsString(furniture));
            }
            return Optional.absent();
        }

        @Override
        public final String getName() {
            return furniture.name();
        }

        @Override
        public final Optional<String> getDescription() {
            return furniture.shortDescription();
        }

        @Override
        public final Collection<Photo> getPhotos() {
            return furniture.photos();
        }

        @Override
        public final boolean hasDatasheet() {
            return furniture.hasDatasheet();
        }

        @Override
        public final boolean isDisplayable() {
            return furniture.isDisplayable();
        }
    }

    /**
     * Points of information never report a price, datasheet or visualization, so the popup shows
     * only their name, description and photos.
     */
    public static final class PointOfInformationContent implements PopupContent {
        private final PointOfInformation pointOfInformation;

        public PointOfInformationContent(final PointOfInformation pointOfInformation) {
            this.pointOfInformation = pointOfInformation;
        }

        @Override
        public final Optional<String> getPrice() {
            return Optional.absent();
        }

        @Override
        public final String getName() {
            return pointOfInformation.getName();
        }

        @Override
        public final Optional<String> getDescription() {
            // Wraps a possibly null description so that bindDetails can call orNull the same way
            // for both content types.
            return Optional.fromNullable(pointOfInformation.getDescription());
        }

        @Override
        public final Collection<Photo> getPhotos() {
            return pointOfInformation.photos();
        }

        @Override
        public final boolean hasDatasheet() {
            return false;
        }

        @Override
        public final boolean isDisplayable() {
            return false;
        }
    }

    /**
     * Read by bindDetails. getPhotos must not return null, since isEmpty is called on its result
     * directly.
     */
    public interface PopupContent {
        Optional<String> getPrice();

        String getName();

        Optional<String> getDescription();

        Collection<Photo> getPhotos();

        boolean hasDatasheet();

        boolean isDisplayable();
    }

    /**
     * Callbacks wired to the popup buttons. Each receives the content that was bound when the
     * button listener was set.
     */
    public interface ItemPopupListener {
        void onInfosClicked(PopupContent content);

        void onVisualizeClicked(PopupContent content);

        void onClose();
    }
}
