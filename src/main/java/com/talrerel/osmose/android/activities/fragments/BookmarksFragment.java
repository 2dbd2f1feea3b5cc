/*
 * Shows the user's bookmarked furniture in a grid and lets them act on it or delete bookmarks
 * through a multi-selection action mode. onAttach picks the hosting FurnitureChooser. onCreate
 * builds the adapter and the RecyclerActionMode before onCreateView wires them to the
 * RecyclerView. onStart calls onDataChanged, which reads the bookmarked ids, resolves them to
 * furniture, and swaps the adapter items once the stream completes. Each item callback first
 * offers the click to the action mode and runs its own action only when the click is not consumed.
 * While selection is active, a bottom "Delete" button slides in; it removes the selected bookmarks
 * and then the matching rows.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.adapters.CategoryChildAdapter;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.FurnitureChooser;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.BookmarksHelper;
import com.talrerel.osmose.android.util.BottomSlideAnimator;
import com.talrerel.osmose.android.util.ConfigurationLoader;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.recycler.RecyclerActionMode;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.PredefinedProject;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.PhotoStyle;

import eu.davidea.flexibleadapter.Payload;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment that displays the bookmarked furnitures.
 * <br>
 * The displayed content is reloaded each time the bookmarks changed (see {@link #onDataChanged}).
 * <p>
 * RecyclerView :<br>
 * Uses our RecyclerView with a {@link CategoryChildAdapter}. It also
 * displays an (optional) {@link BottomSlideAnimator} when the multiple selection is enabled, by mean of a
 * {@link RecyclerActionMode}.
 */
public final class BookmarksFragment extends BaseFragment
        implements CategoryChildAdapter.CategoryChildListener, RecyclerActionMode.ActionModeListener {

    /**
     * Keys of the session subscriptions.
     */
    private enum SortMode {
        /**
         * Sole key passed to session.replaceSubscription in onDataChanged, so each reload is
         * registered under this one key in place of the previous load.
         */
        DATA,
    }

    /**
     * The hosting {@link FurnitureChooser}.
     */
    private FurnitureChooser bookmarksController;

    /**
     * The {@link RecyclerView}s adapter.
     */
    private CategoryChildAdapter adapter;
    /**
     * A {@link RecyclerActionMode} for delete actions.
     */
    private Optional<RecyclerActionMode<CategoryChildAdapter.CategoryChildItem>> actionMode = Optional.absent();
    /**
     * Slide animations for the "Delete" button view.
     */
    private BottomSlideAnimator selectionAnimations;

    /**
     * Allows to create a new {@link BookmarksFragment} sharing the provided {@link OpeningMode}.
     *
     * @param openingMode The opening mode.
     * @return A new {@link BookmarksFragment}.
     */
    public static BookmarksFragment newInstance(OpeningMode openingMode) {
        // The opening mode travels in the fragment arguments, so BaseFragment can restore it when
        // the system recreates the fragment; the third argument is left null here.
        BookmarksFragment bookmarksFragment = new BookmarksFragment();
        Bundle args = new Bundle();
        BaseFragment.putFragmentArguments(args, openingMode, null);
        bookmarksFragment.setArguments(args);
        return bookmarksFragment;
    }

    /**
     * Fetches the {@link FurnitureChooser}.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Retrieving controllers
        bookmarksController = (FurnitureChooser) controller.getController(openingMode.equals(OpeningMode.DRAWER)
                ? ActivityType.ControllerType.BOOKMARKS_IN_DRAWER : ActivityType.ControllerType.BOOKMARKS_IN_ACTIVITY);
        // The controller type depends on the opening mode: DRAWER asks for BOOKMARKS_IN_DRAWER,
        // any other mode for BOOKMARKS_IN_ACTIVITY. A null result is turned into a
        // ClassCastException so the host fails at attach time rather than on the first item click.
        if (bookmarksController == null) {
            throw new ClassCastException(
                    getActivity().getLocalClassName() + " must implement BookmarksController"
            );
        }
        // If not already done, set the initial fragment state
        if (!bookmarksController.isReady()) {
            // Opening only when the chooser is not ready keeps its existing state when the
            // fragment is attached again.
            bookmarksController.open(openingMode);
        }
    }

    /**
     * Initializes the {@link RecyclerActionMode}.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so that onCreateView, which can run again for the same instance,
        // reuses the same adapter and selection state.
        adapter = new CategoryChildAdapter(
                this, controller, null, PhotoStyle.FIT_CENTER, false
        );
        adapter.addListener(this);

        // In MULTIPLE_SELECTION_ACTION_MODE, selection starts from onFurnitureDetails while the
        // mode is inactive. After that, every item callback passes through onItemClick first.
        actionMode = Optional.of(
                new RecyclerActionMode(adapter, this, RecyclerActionMode.SelectionMode.MULTIPLE_SELECTION_ACTION_MODE)
        );
    }

    /**
     * Sets up the {@link RecyclerView}.
     *
     * @see RecyclerBuilder
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFLATE VIEW
        View view = inflater.inflate(R.layout.fragment_bookmarks_normal, container, false);

        // VARIABLES
        Resources res = getResources();
        // The column count comes from a different integer resource when shown in the drawer, which
        // is usually narrower than the full activity.
        int columnCount = res.getInteger(openingMode.equals(OpeningMode.DRAWER) ?
                R.integer.bookmarks_recyclers_indrawer_columns : R.integer.bookmarks_recyclers_columns);

        // SETUP RECYCLER
        RecyclerView recyclerView = view.findViewById(R.id.fragment_bookmarks_recycler);
        recyclerView.setHasFixedSize(true);

        // The layout may lack an empty view. When present, its button opens the catalog
        // springboard so an empty bookmark list leads somewhere.
        Optional<View> placeholderView = Optional.fromNullable(view.findViewById(android.R.id.empty));
        if (placeholderView.isPresent()) {
            placeholderView.get().findViewById(R.id.fragment_bookmarks_empty_button)
                    .setOnClickListener(v -> CatalogActivity.start(getActivity(), NavigationRequest.forSpringboard(getContext())));
        }

        // Items get a spacer of categorychild_recyclers_itemsmargin pixels, and the span count
        // matches the column count chosen above.
        RecyclerBuilder recyclerBuilder = RecyclerBuilder
                .create(recyclerView, adapter, 1)
                .setSpanCount(columnCount)
                .addSpacer(res.getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin));
        // Left null when the layout has no empty view, in which case the builder gets no
        // placeholder to show.
        recyclerBuilder.placeholderView = placeholderView.orNull();
        registerRecyclerItem(recyclerBuilder);

        // SETUP TOOLBAR
        if (openingMode.equals(OpeningMode.DRAWER)) {
            // Only in drawer mode does the fragment set the title and back navigation itself.
            setToolbarTitle(getString(R.string.title_activity_bookmarks));
            applyNavigationMode(BaseActivity.NavigationMode.BACK);
        }

        return view;
    }

    /**
     * Loads the bookmarks when the page shows.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // Called with no destinations, so whether a reload happens depends on how
        // BaseActivity.containsDestination treats an empty array.
        onDataChanged();
    }

    /**
     * Cleanups the {@link FurnitureChooser}.
     */
    @Override
    public final void onDetach() {
        // Clear controllers (see #onAttach)
        bookmarksController = null;
        // The reference is dropped before super.onDetach so the detached fragment no longer holds
        // the chooser, matching the lookup in onAttach.
        super.onDetach();
    }

    /**
     * Returns true when the action mode consumed the click as a selection toggle. Only when it
     * returns false is the furniture forwarded to the chooser, so a tap during active selection
     * never opens the item.
     */
    @Override
    public final boolean canSelectFurniture(CategoryChildAdapter.CategoryChildItem item, Furniture furniture) {
        boolean authorized = false;
        if (actionMode.isPresent()) {
            authorized = actionMode.get().onItemClick(item);
        }
        if (!authorized) {
            // Selection
            bookmarksController.onFurnitureSelected(furniture);
        }
        return authorized;
    }

    @Override
    public final void onFurnitureDetails(CategoryChildAdapter.CategoryChildItem item, Furniture furniture) {
        // Only MULTIPLE_SELECTION_ACTION_MODE starts anything here, and only from the INACTIVE
        // state. The other modes, and an already ACTIVE selection, return without effect.
        if (actionMode.isPresent()) {
            RecyclerActionMode selectionMode = actionMode.get();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            switch (selectionMode.mode) {
                case MULTIPLE_SELECTION:
                case NONE:
                case SINGLE_SELECTION: {
                    // Nothing required
                    return;
                }
                case MULTIPLE_SELECTION_ACTION_MODE: {
                    switch (selectionMode.state) {
                        case RecyclerActionMode.ActionModeState.ACTIVE: {
                            return;
                        }
                        case RecyclerActionMode.ActionModeState.INACTIVE: {
                            // Start the selection
                            selectionMode.state = RecyclerActionMode.ActionModeState.ACTIVE;
                            // The state is set to ACTIVE before startSelection and before the
                            // first toggle, so the tapped item becomes the first selected one.
                            // selectionMode itself is then handed to the host activity as the
                            // support action mode callback.
                            selectionMode.startSelection();
                            selectionMode.toggleItem(item);
                            // Send the action mode to the hosting activity
                            activity.startSupportActionMode(selectionMode);
                            return;
                        }
                    }
                    // Reached only when the state is neither ACTIVE nor INACTIVE; nothing is done.
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported action mode : " + selectionMode.mode);
            }
        }
    }

    @Override
    public final void onFurnitureCartAdded(CategoryChildAdapter.CategoryChildItem item, Furniture furniture) {
        // Same guard as the other item callbacks: with no action mode, or when onItemClick returns
        // false, the click performs its action; otherwise it only toggled selection.
        if (!actionMode.isPresent() || !actionMode.get().onItemClick(item)) {
            BaseActivity activity = (BaseActivity) getActivity();
            // The session is copied into a final local so the success lambda uses the same
            // subscription holder as the load call itself.
            final KeyedSubscriptions session = this.session;
            ConfigurationLoader.loadConfiguration(
                    activity,
                    session,
                    furniture.id(),
                    null,
                    e -> controller.onReport(ErrorReport.displayed(e).report),
                    NavigationRequest.Action.ADD_TO_CART,
                    // Add to the cart
                    configuration -> ConfigurationLoader.startFurnitureConfiguration(
                            session,
                            activity,
                            configuration)
            );
        }
    }

    @Override
    public final void onFurnitureBookmarked(CategoryChildAdapter.CategoryChildItem item, Furniture furniture) {
        if (!actionMode.isPresent() || !actionMode.get().onItemClick(item)) {
            // On success the controller is told that the BOOKMARKS destination changed. Failures
            // are reported with the furniture attached to the error report.
            BookmarksHelper.toggleBookmark(
                    furniture,
                    session,
                    bookmarked -> controller.openDestinations(Scene3dView.Destination.BOOKMARKS),
                    e -> controller.onReport(ErrorReport.displayed(e).addFurniture(furniture).report)
            );
        }
    }

    @Override
    public final void onFurnitureShown(CategoryChildAdapter.CategoryChildItem item, Furniture furniture) {
        if (!actionMode.isPresent() || !actionMode.get().onItemClick(item)) {
            // Opens the configuration for this furniture id; errors go to the controller as
            // displayed reports carrying the furniture.
            ConfigurationLoader.openConfiguration(
                    getActivity(),
                    session,
                    furniture.id(),
                    null,
                    e -> controller.onReport(ErrorReport.displayed(e).addFurniture(furniture).report)
            );
        }
    }

    @Override
    public final void onFurnitureWebOpened(CategoryChildAdapter.CategoryChildItem item, Furniture furniture) {
        if (!actionMode.isPresent() || !actionMode.get().onItemClick(item)) {
            // Open web product page (if available)
            if (furniture.hasUrl()) {
                // url() is an Optional, and get() is reached only after hasUrl() returned true.
                UrlUtils.openUrl(getActivity(), furniture.url().get());
            }
        }
    }

    @Override
    public final boolean isItemSelectable(int itemId) {
        // Only the "select all" menu item is handled here; any other id returns false so the
        // caller can treat it as not handled.
        if (itemId != R.id.furniture_selection_all) {
            return false;
        }
        if (actionMode.isPresent()) {
            // In ACTIVE action mode, everything is selected and the title is refreshed to show the
            // new count. In any other action-mode state, true is still returned without selecting.
            RecyclerActionMode mode = actionMode.get();
            switch (mode.mode) {
                case MULTIPLE_SELECTION_ACTION_MODE: {
                    switch (mode.state) {
                        case RecyclerActionMode.ActionModeState.ACTIVE: {
                            mode.adapter.selectAll();
                            mode.updateTitle();
                            return true;
                        }
                        default: {
                            return true;
                        }
                    }
                }
                case MULTIPLE_SELECTION: {
                    // Plain multiple selection selects all without a title update, as there is no
                    // action mode bar to refresh.
                    mode.adapter.selectAll();
                    break;
                }
                case SINGLE_SELECTION:
                case NONE: {
                    // Single or no selection cannot select all; the error is logged and the item
                    // still counts as handled.
                    Log.e("RecyclerActionMode", "Unable to select all items : single selection enabled");
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unsupported action mode : " + mode.mode);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean prepareActionMode(ActionMode mode, Menu menu) {
        // The selection menu is inflated first. If the delete button cannot be set up (missing, or
        // not laid out yet), false is returned and no slide-in runs.
        mode.getMenuInflater().inflate(R.menu.furniture_selection, menu);
        if (!setupDeleteButton()) {
            return false;
        }
        // Slide the delete button in
        BottomSlideAnimator animator = selectionAnimations;
        // Any running animation is cleared and the hide translation is forced to its end before
        // the show animation starts, so the two slides never run together.
        animator.topView.clearAnimation();
        animator.hideTranslation.end();
        animator.topView.startAnimation(animator.showAnimation);
        animator.showTranslation.start();
        return true;
    }

    @Override
    public final void onSelectionEnded() {
        // Setup is tried again only when it never succeeded. If it still fails,
        // there is nothing to animate.
        if (selectionAnimations == null) {
            // Setup the delete button
            if (!setupDeleteButton()) {
                return;
            }
        }
        // Slide the delete button out
        BottomSlideAnimator animator = selectionAnimations;
        // Mirror of prepareActionMode: the show translation is ended before the hide animation
        // starts so the button does not jump mid-slide.
        animator.topView.clearAnimation();
        animator.showTranslation.end();
        animator.topView.startAnimation(animator.hideAnimation);
        animator.hideTranslation.start();
    }

    @Override
    public final void onDataChanged(Scene3dView.Destination... changes) {
        // Reloads only when BOOKMARKS is among the changes. toList waits for the id stream to
        // complete and then looks up all furniture for that id list at once.
        if (BaseActivity.containsDestination(Scene3dView.Destination.BOOKMARKS, changes)) {
            Flowable<Furniture> query = DataCaches.getBookmarkStorage()
                    .observeFurnitureIds()
                    .toList()
                    .toFlowable()
                    .flatMap(furnitures -> DataLayer.furnitures().getFurnituresByIds(furnitures));
            // A fresh list per call collects the items built on each onNext; a replaced
            // subscription keeps filling its own list, which never reaches the adapter.
            List<RecyclerItem<?, ?>> bookmarks = new ArrayList<>();
            // Results are observed on the main thread because the callbacks touch the adapter. On
            // error only the report runs and onComplete is not called, so the adapter keeps its
            // previous items.
            session.replaceSubscription(
                    SortMode.DATA,
                    query.observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    furniture -> bookmarks.add(adapter.createItem(furniture)),
                                    e -> controller.onReport(ErrorReport.displayed(e)
                                            .setSubject(getString(R.string.error_data))
                                            .report),
                                    () -> {
                                        // When the stream completes, the collected items replace
                                        // the adapter content in one setItems call.
                                        adapter.selectAll();
                                        // If there are bookmarks, insert a placeholder
                                        if (!bookmarks.isEmpty() && openingMode.equals(OpeningMode.NORMAL)) {
                                            // A trailing placeholder sized by the controller's
                                            // header height is added only to a non-empty list in
                                            // NORMAL mode. For example, a DRAWER list of 3
                                            // bookmarks gets 3 items and no placeholder.
                                            bookmarks.add(
                                                    adapter.createPlaceholderItem(controller.getHeaderHeight())
                                            );
                                        }
                                        adapter.setItems(bookmarks);
                                    }
                            )
            );
        }
    }

    /**
     * Attempts to setup the "Delete" button for the layout.
     *
     * @return <code>true</code> if the delete button is compatible with a slide animation.
     */
    private boolean setupDeleteButton() {
        // Both views are searched in the activity's hierarchy, not in this fragment's view.
        Activity activity = getActivity();
        // The delete button might not be visible yet
        View deleteButton = activity.findViewById(R.id.fragment_bookmarks_deletebutton);
        View recyclerView = activity.findViewById(R.id.fragment_bookmarks_recycler);
        // Stays false unless the button exists and has a measured height, since the slide needs
        // that height as its travel distance.
        boolean compatible = false;

        // We require the animated button to already be present for animations
        if (deleteButton != null && deleteButton.getHeight() > 0) {
            // A new click listener and animator are set on every successful call, so each
            // prepareActionMode rebinds the button to the current action mode.
            deleteButton.setOnClickListener(v -> {
                // No action requested if the mode is not loaded
                if (actionMode.isPresent()) {
                    // Get selection count
                    RecyclerActionMode<CategoryChildAdapter.CategoryChildItem> mode = actionMode.get();
                    // The selection count follows the mode. In MULTIPLE_SELECTION_ACTION_MODE it
                    // is the selected item count only while ACTIVE, otherwise 0. SINGLE_SELECTION
                    // counts at least 1: with 0 selected items, Math.max(1, 0) gives 1 and the
                    // delete still proceeds. NONE leaves 0, which skips the delete.
                    int selectionCount = 0;
                    switch (mode.mode) {
                        case MULTIPLE_SELECTION_ACTION_MODE:
                            selectionCount = mode.state == RecyclerActionMode.ActionModeState.ACTIVE ? mode.adapter.getSelectedItemCount() : 0;
                            break;
                        case MULTIPLE_SELECTION:
                            selectionCount = mode.adapter.getSelectedItemCount();
                            break;
                        case SINGLE_SELECTION:
                            selectionCount = Math.max(1, mode.adapter.getSelectedItemCount());
                            break;
                        case NONE:
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported action mode : " + mode.mode);
                    }

                    if (selectionCount > 0) {
                        // The positions are copied out now, before the callbacks clear the
                        // selection, so the success path still knows which rows to remove.
                        final List<Integer> selectedPositions;
                        mode = actionMode.get();
                        switch (mode.mode) {
                            case MULTIPLE_SELECTION_ACTION_MODE:
                                selectedPositions = mode.state == RecyclerActionMode.ActionModeState.ACTIVE ? mode.adapter.getSelectedPositions() : Collections.<Integer>emptyList();
                                break;
                            case MULTIPLE_SELECTION:
                            case SINGLE_SELECTION:
                                selectedPositions = mode.adapter.getSelectedPositions();
                                break;
                            case NONE:
                                selectedPositions = Collections.emptyList();
                                break;
                            default:
                                throw new IllegalArgumentException("Unsupported action mode : " + mode.mode);
                        }

                        // The bookmark children come from the selected items, read with the same
                        // mode rules used for the count and the positions.
                        final List<CategoryChild> children = Lists.newArrayListWithCapacity(selectedPositions.size());
                        RecyclerActionMode<CategoryChildAdapter.CategoryChildItem> itemsSelection = this.actionMode.get();
                        final List<CategoryChildAdapter.CategoryChildItem> selectedItems;
                        switch (itemsSelection.mode) {
                            case MULTIPLE_SELECTION_ACTION_MODE:
                                selectedItems = itemsSelection.state == RecyclerActionMode.ActionModeState.ACTIVE ? itemsSelection.getSelectedItems() : Collections.<CategoryChildAdapter.CategoryChildItem>emptyList();
                                break;
                            case MULTIPLE_SELECTION:
                            case SINGLE_SELECTION:
                                selectedItems = itemsSelection.getSelectedItems();
                                break;
                            case NONE:
                                selectedItems = Collections.emptyList();
                                break;
                            default:
                                throw new IllegalArgumentException("Unsupported action mode : " + itemsSelection.mode);
                        }
                        for (CategoryChildAdapter.CategoryChildItem item : selectedItems) {
                            final CategoryChild child = item.content().getChild();
                            children.add(child);
                        }

                        // The selected children are removed from the bookmarks as one array. UI
                        // changes wait for the result callback, so a failure leaves the rows in
                        // place.
                        BookmarksHelper.removeBookmarks(
                                session,
                                changed -> {
                                    // The selection is cleared first; the captured positions are
                                    // then removed from the adapter. The message switches to the
                                    // plural string when more than one product was removed, e.g. 2
                                    // children gives products_removed.
                                    actionMode.get().clearSelection();
                                    // Update UI : remove the selected items, grouped by contiguous ranges
                                    adapter.removeItems(selectedPositions, Payload.REM_SUB_ITEM);
                                    // Display feedback
                                    int message = children.size() > 1 ? R.string.products_removed : R.string.product_removed;
                                    controller.showCrouton(
                                            new CroutonBuilder().setText(getString(message)).config);
                                },
                                e -> {
                                    // Failures are reported silently and the selection is cleared,
                                    // but the rows stay, matching the bookmarks that were not
                                    // removed.
                                    controller.onReport(ErrorReport.silent(e).report);
                                    actionMode.get().clearSelection();
                                },
                                children.toArray(new CategoryChild[children.size()])
                        );
                    }
                }
            });

            // The button starts shifted down by its own height, i.e. out of view, before being
            // made visible; the animator then slides it between that offset and its place below
            // the recycler.
            deleteButton.setTranslationY(deleteButton.getHeight());
            deleteButton.setVisibility(View.VISIBLE);
            selectionAnimations = new BottomSlideAnimator(
                    recyclerView,
                    deleteButton
            );
            compatible = true;
        }
        return compatible;
    }


    //<editor-fold desc="Unused">
    @Override
    public final void onFooterLinkClick(String pUrl) {
    }

    /**
     * This fragment fills the adapter only with furniture items and a placeholder, so the capture
     * and project callbacks have nothing to do.
     */
    @Override
    public final void onCaptureSelected(CategoryChildAdapter.CategoryChildItem item, ServerCapture capture)
    {}

    @Override
    public final void onProjectSelected(CategoryChildAdapter.CategoryChildItem item, PredefinedProject project)
    {}
    //</editor-fold>
}
