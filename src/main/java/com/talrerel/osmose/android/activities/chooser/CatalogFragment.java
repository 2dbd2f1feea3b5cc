/*
 * Runs the catalog chooser: catalogs, categories, search and furniture picks become
 * NavigationRequest pages pushed onto a DisplayNavigator, or start a separate CatalogActivity when
 * the host is the home screen. Each navigation change recomputes the back, search and see-all
 * button states in the shared FurnitureState, which the is...Displayed queries read back. A
 * CatalogParametricController holds the parametric dimensions and counts. That state is saved and
 * restored with the instance, cleared once no parametric dimension page is left in the hierarchy,
 * and read by getParametricInformation whenever a configuration is loaded for the cart or the
 * visualization. Listeners given to addListener are sorted into a reset set for repeated searches
 * and a load set for configuration changes and back presses.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.presentation.partchooser.catalog.Loadable;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor;
import com.talrerel.osmose.android.presentation.partchooser.catalog.Resettable;
import com.talrerel.osmose.android.presentation.partchooser.configuration.ConfigurationView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.CartAdder;
import com.talrerel.osmose.android.util.BookmarksHelper;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.ProjectLoadHelper;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.PredefinedProject;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.navigation.content.DisplayNavigator;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.Consumer;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Set;

/**
 * Catalog controller behind CatalogView; its behaviour depends on the host controller type through
 * getDisplayMode and getConfigurationView.
 */
public final class CatalogFragment
    extends ChooserFragment<NavigationRequest, CatalogView.Navigation, CatalogView.FurnitureState>
    implements CatalogView {
    /**
     * Set by initialize and read only by shouldShowFullscreenCatalog, so a hidden catalog never
     * reports fullscreen, even when state.fullscreenCatalog is true.
     */
    private boolean hidden;
    /**
     * Holds the Resettable and Loadable listeners sorted out by addListener; removeListener clears
     * a listener from both sets.
     */
    private final CatalogFragment.Listeners listeners = new CatalogFragment.Listeners();
    /**
     * Parametric editor handed out by getParametricEditor; its parametricState feeds
     * getParametricInformation, and its activity back reference lives from onAttach until
     * onDestroyView.
     */
    private final CatalogParametricController parametricState = new CatalogParametricController();

    /**
     * Recomputes the navigation button states for the new top request; while the fragment is not
     * resumed, nothing happens and the previous button states stay.
     */
    @Override
    final void onNavigationChanged(final FragmentHierarchy.HierarchyItem request) {
        // The hierarchy only carries NavigationRequest items here; any other HierarchyItem type
        // would fail this cast with a ClassCastException.
        final NavigationRequest navigationRequest = (NavigationRequest) request;
        if (isResumed()) {
            final NavigationRequest.DisplayMode displayMode = navigationRequest.displayMode;
            final boolean isBookmarks = displayMode == NavigationRequest.DisplayMode.BOOKMARKS;
            // True only for direct-children or springboard listings of categories or main
            // categories; for example an ALL_CHILDREN listing of CATEGORIES gives false, which
            // hides both search and see-all.
            final boolean showsCategories =
                    (displayMode == NavigationRequest.DisplayMode.DIRECT_CHILDREN
                                    || displayMode == NavigationRequest.DisplayMode.SPRINGBOARD)
                            && (navigationRequest.contentType
                                            == NavigationRequest.ContentType.CATEGORIES
                                    || navigationRequest.contentType
                                            == NavigationRequest.ContentType.MAIN_CATEGORIES);
            // Search needs both the catalog-level switch (a null catalog is passed as absent) and
            // the display mode's permission for this request.
            final boolean searchAvailable =
                    DataLayer.catalogs().isSearchEnabled(Optional.fromNullable(navigationRequest.catalog))
                            && getDisplayMode().displaySearchButton(activity, navigationRequest);
            // Entry just below the top page, or null when there is none; only used for the back
            // button.
            final NavigationRequest previousRequest = state.hierarchy.peekPrevious();
            // Back shows when the display mode allows it, and in a fullscreen catalog only when
            // there is a page to return to. For example, a fullscreen catalog with a single page
            // hides back.
            state.buttonStates.setVisible(
                    CatalogView.Navigation.BACK,
                    getDisplayMode().displayBackButton
                            && (!state.fullscreenCatalog || previousRequest != null));
            // Search shows on furniture lists and on category listings, never in bookmarks mode,
            // and only when search is available.
            state.buttonStates.setVisible(
                    CatalogView.Navigation.SEARCH,
                    searchAvailable
                            && !isBookmarks
                            && (navigationRequest.contentType
                                            == NavigationRequest.ContentType.FURNITURES
                                    || showsCategories));
            // The search button reads as selected exactly while search results are displayed.
            state.buttonStates.setSelected(
                    CatalogView.Navigation.SEARCH,
                    displayMode == NavigationRequest.DisplayMode.SEARCH_RESULTS);
            // See all needs both the display mode's permission and a category listing.
            state.buttonStates.setVisible(
                    CatalogView.Navigation.SEE_ALL,
                    getDisplayMode().displaySeeAllButton(activity) && showsCategories);
        }
    }

    public CatalogFragment(final ActivityType.ControllerType instanceKey) {
        super(instanceKey);
    }

    /**
     * The Bundle parameter shadows the field, so the field is reached through this.state; the
     * navigator is built from the saved bundle and gets this fragment twice, as two collaborators.
     */
    @Override
    final void initFragmentHierarchy(final Bundle state) {
        this.state.hierarchy =
                new DisplayNavigator(
                        state, this.state.containerId, this, this, fragmentHost);
    }

    /**
     * Fresh per-fragment state that holds the hierarchy, the button states and the fullscreen
     * flag.
     */
    @Override
    final CatalogView.FurnitureState createState() {
        return new CatalogView.FurnitureState();
    }

    /**
     * A listener that implements both interfaces lands in both sets, and every listener is still
     * handed to the parent; the hash sets keep one copy of a listener that is added twice.
     */
    @Override
    public void addListener(Object listener) {
        if (listener instanceof Resettable) {
            listeners.catalogListeners.add((Resettable) listener);
        }
        if (listener instanceof Loadable) {
            listeners.parametricListeners.add((Loadable) listener);
        }
        super.addListener(listener);
    }

    @Override
    public void removeListener(Object listener) {
        // Removes from both sets whatever the listener's type; removing an absent listener changes
        // nothing.
        listeners.catalogListeners.remove(listener);
        listeners.parametricListeners.remove(listener);
        super.removeListener(listener);
    }

    // Stores whether the catalog is hidden, then shows the page in the catalog container.
    @Override
    public void initialize(
            final boolean hidden,
            final int id,
            final BaseFragment.OpeningMode mode,
            final FragmentManager host) {
        // The flag must be stored before openFragment so shouldShowFullscreenCatalog reflects it
        // once the page is shown.
        this.hidden = hidden;
        openFragment(id, R.id.fragment_catalog_container, mode, host);
    }

    @Override
    public ConfigurationView getConfigurationView() {
        final ActivityType.ControllerType id;
        // Maps each catalog fragmentHost to its matching datasheet controller. Both visualization
        // catalog sessions share one datasheet. Other sessions throw.
        switch (fragmentHost) {
            case CATALOG_IN_ACTIVITY:
                id = ActivityType.ControllerType.DATASHEET_IN_ACTIVITY;
                break;
            case CATALOG_IN_DRAWER:
                id = ActivityType.ControllerType.DATASHEET_IN_DRAWER;
                break;
            case CATALOG_IN_VISUALIZATION:
            case CATALOG_DATASHEET_IN_VISUALIZATION:
                id = ActivityType.ControllerType.DATASHEET_IN_VISUALIZATION;
                break;
            case CATALOG_REPLACEMENT_IN_VISUALIZATION:
                id = ActivityType.ControllerType.DATASHEET_REPLACEMENT_IN_VISUALIZATION;
                break;
            case CATALOG_SEARCH_IN_DRAWER:
                id = ActivityType.ControllerType.DATASHEET_SEARCH_IN_DRAWER;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsuported instance key : " + fragmentHost);
        }
        // The controller registered under the mapped id must implement ConfigurationView,
        // otherwise this cast throws.
        return (ConfigurationView) activity.getController(id);
    }

    @Override
    public ParametricEditor getParametricEditor() {
        return parametricState;
    }

    /**
     * Builds exportable parametric information from the editor state, and returns absent when
     * nothing has been entered or the state is incomplete.
     */
    @Override
    public Optional<ParametricInformation> getParametricInformation() {
        final ParametricEditor.ParametricState state = parametricState.parametricState;
        // Export needs at least one dimension or count and a complete state. For example, an empty
        // dimension map and an empty count map give absent, however the type is set.
        final boolean canExport = (!state.dimensions.isEmpty() || !state.counts.isEmpty())
                && state.isComplete();
        if (canExport) {
            if (!state.isComplete()) {
                throw new IllegalStateException(
                        "Parametric information is not sufficient to be exported");
            }
            final ParametricInformation information;
            // The parametric type is read with Guava's get, which throws when the type is absent.
            switch (state.parametricType.get()) {
                case OPTIMUM_CLASSIC:
                    // Classic parametrics take depth, height and width, each narrowed to float,
                    // then the item count; any of these values left unset makes its get throw.
                    information =
                            ParametricInformation.optimumClassic(
                                    state.getDimensionValue(
                                                            ParametricEditor.ParametricState.Dimension.DEPTH)
                                                    .get()
                                            .floatValue(),
                                    state.getDimensionValue(
                                                            ParametricEditor.ParametricState.Dimension.HEIGHT)
                                                    .get()
                                            .floatValue(),
                                    state.getDimensionValue(
                                                            ParametricEditor.ParametricState.Dimension.WIDTH)
                                                    .get()
                                            .floatValue(),
                                    state.getCountValue(
                                                    ParametricEditor.ParametricState.ParametricCount.ITEM_COUNT)
                                            .get());
                    break;
                case OPTIMUM_OPTISSIME:
                    // Optissime takes the same three dimensions and item count, plus the item
                    // width count as a fifth argument.
                    information =
                            ParametricInformation.optimumOptissime(
                                    state.getDimensionValue(
                                                            ParametricEditor.ParametricState.Dimension.DEPTH)
                                                    .get()
                                            .floatValue(),
                                    state.getDimensionValue(
                                                            ParametricEditor.ParametricState.Dimension.HEIGHT)
                                                    .get()
                                            .floatValue(),
                                    state.getDimensionValue(
                                                            ParametricEditor.ParametricState.Dimension.WIDTH)
                                                    .get()
                                            .floatValue(),
                                    state.getCountValue(
                                                    ParametricEditor.ParametricState.ParametricCount.ITEM_COUNT)
                                            .get(),
                                    state.getCountValue(
                                                    ParametricEditor.ParametricState.ParametricCount.ITEM_WIDTH)
                                            .get());
                    break;
                default:
                    // Parametric types other than the two optimum kinds cannot be exported and
                    // throw here.
                    throw new IllegalArgumentException(
                            "Unsupported parametric type for export : "
                                    + state.parametricType.get());
            }
            return Optional.of(information);
        } else {
            return Optional.absent();
        }
    }

    @Override
    public void onAttach(final BaseActivity activity) {
        // The parent attach runs first, so getDisplayMode and activity are usable in the lines
        // below.
        super.onAttach(activity);
        // Fullscreen catalog applies only in visualization mode, and then only when navigation
        // help is forced or the resource flag enables it; onNavigationChanged uses it to decide on
        // the back button.
        state.fullscreenCatalog =
                getDisplayMode().equals(DisplayMode.VISUALIZATION)
                        && (isNavigationHelpForced()
                                || activity
                                        .getResources()
                                        .getBoolean(R.bool.enable_configurator_fullscreen_catalog));
        // Gives the parametric controller its back reference to this fragment; onDestroyView sets
        // it back to null.
        parametricState.activity = this;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the parametric editor values are written to the bundle here.
        parametricState.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restores the parametric values saved by onSaveInstanceState from the same bundle.
        parametricState.restoreState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the back reference once the view is gone, after the parent has torn down its view.
        parametricState.activity = null;
    }

    /**
     * Parametric values survive only while some page in the hierarchy is a parametric dimension
     * page of either kind. For example [catalog, category, PARAMETRIC_DIMENSIONS] keeps them;
     * popping to [catalog, category] clears them.
     */
    @Override
    protected void onHierarchyChanged(final ArrayList hierarchy) {
        super.onHierarchyChanged(hierarchy);

        boolean clear = true;
        // The raw list is treated as NavigationRequest items without a check; an entry of another
        // type would throw during iteration.
        for (final NavigationRequest entry : (ArrayList<NavigationRequest>) hierarchy) {
            if (entry.displayMode.equals(
                            NavigationRequest.DisplayMode.PARAMETRIC_DIMENSIONS)
                    || entry.displayMode.equals(
                    NavigationRequest.DisplayMode.PARAMETRIC_DIMENSIONS_OPTISSIME)) {
                clear = false;
                break;
            }
        }
        // Resetting all four fields makes getParametricInformation return absent until new values
        // are entered.
        if (clear) {
            final ParametricEditor.ParametricState state =
                    parametricState.getParametricState();
            state.modified = false;
            state.dimensions.clear();
            state.counts.clear();
            state.parametricType = Optional.absent();
        }
    }

    @Override
    public CatalogView.FurnitureState getFurnitureState() {
        // Returns the live state object, so callers see later button and hierarchy changes.
        return state;
    }

    @Override
    public boolean isSearchDisplayed() {
        // Reads the visibility that onNavigationChanged last computed; the same holds for back and
        // see-all below.
        return state.buttonStates.isVisible(CatalogView.Navigation.SEARCH);
    }

    @Override
    public boolean isBackDisplayed() {
        return state.buttonStates.isVisible(CatalogView.Navigation.BACK);
    }

    @Override
    public boolean isSeeAllDisplayed() {
        return state.buttonStates.isVisible(CatalogView.Navigation.SEE_ALL);
    }

    /**
     * Asks every Loadable listener to reload, for example after a configuration has changed.
     */
    @Override
    public void notifyConfigurationChanged() {
        for (final Loadable listener : listeners.parametricListeners) {
            listener.load();
        }
    }

    @Override
    public void openSpringboard() {
        // The pages in place were shown in an earlier view, whose container is gone: the top one is
        // shown again in this one, over the others.
        state.hierarchy.push(
                state.hierarchy.items.remove(state.hierarchy.items.size() - 1), ViewUtils.AnimationMode.INSTANT);
    }

    /**
     * @return true if the request is entirely handled, false otherwise.
     */
    @Override
    public boolean onBackPressed() {
        // In drawer and fullscreen modes a back press only makes every Loadable listener reload,
        // and it is consumed; in visualization and home modes it is left to the caller.
        if (getDisplayMode().equals(CatalogView.DisplayMode.DRAWER)
                || getDisplayMode().equals(CatalogView.DisplayMode.FULLSCREEN)) {
            for (final Loadable listener : listeners.parametricListeners) {
                listener.load();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isCatalogsForSearch() {
        // An empty hierarchy gives a null top request and so false.
        final NavigationRequest currentRequest = state.hierarchy.peek();
        return currentRequest != null
                && currentRequest.displayMode.equals(
                        NavigationRequest.DisplayMode.CATALOGS_FOR_SEARCH);
    }

    @Override
    public DisplayMode getDisplayMode() {
        // Any fragmentHost not listed falls back to FULLSCREEN, including CATALOG_IN_ACTIVITY.
        switch (fragmentHost) {
            case CATALOG_IN_DRAWER:
            case CATALOG_SEARCH_IN_DRAWER:
                return DisplayMode.DRAWER;
            case CATALOG_IN_VISUALIZATION:
            case CATALOG_DATASHEET_IN_VISUALIZATION:
            case CATALOG_REPLACEMENT_IN_VISUALIZATION:
            // Bookmarks and collection hosts in the visualization also count as visualization
            // mode.
            case BOOKMARKS_IN_VISUALIZATION:
            case COLLECTION_IN_VISUALIZATION:
                return DisplayMode.VISUALIZATION;
            case CATALOG_IN_HOME_PRIMARY:
            case CATALOG_IN_HOME_SECONDARY:
                return DisplayMode.HOME;
            default:
                return DisplayMode.FULLSCREEN;
        }
    }

    /**
     * Combines the hidden flag from initialize with the fullscreen flag computed in onAttach.
     */
    @Override
    public boolean shouldShowFullscreenCatalog() {
        return !hidden && state.fullscreenCatalog;
    }

    /**
     * Opens a catalog. Nothing happens while the activity is closing, and a catalog whose company
     * is missing from the cache is reported and not opened.
     */
    @Override
    public void showCatalog(final Catalog catalog) {
        if (activity.isClosing()) {
            return;
        }
        final Company company = DataCaches.getCompanyCache().getCompanyByCatalog(catalog);
        if (company == null) {
            activity.onReport(
                    ErrorReport.displayed(
                                    new NullPointerException("Cannot find company of catalog !"))
                            .addCatalog(catalog)
                            .setSubject(getStringResource(R.string.error_catalog))
                            .report);
            return;
        }
        // When the current page lists catalogs for a search, the picked catalog opens straight
        // into search results; otherwise it opens its direct children.
        final NavigationRequest.DisplayMode displayMode =
                isCatalogsForSearch()
                        ? NavigationRequest.DisplayMode.SEARCH_RESULTS
                        : NavigationRequest.DisplayMode.DIRECT_CHILDREN;
        final NavigationRequest request =
                new NavigationRequest(catalog, company, displayMode);
        // The home host cannot navigate in place, so it starts CatalogActivity with the request;
        // every other host pushes the page onto its own hierarchy.
        if (getDisplayMode() == DisplayMode.HOME) {
            CatalogActivity.start(activity, request);
        } else {
            state.hierarchy.push(request);
        }
    }

    @Override
    public void showCategory(
            final NavigationRequest request, final Optional<Category> category) {
        // Ignored unless the fragment is resumed and the activity is still open.
        if (!isResumed() || activity.isClosing()) {
            return;
        }
        Catalog catalog = request.catalog;
        Company company = request.company;
        // A missing catalog or company is looked up from the category, only when a category is
        // present.
        if ((catalog == null || company == null) && category.isPresent()) {
            catalog = DataLayer.catalogs().getCatalogByCategory(category.get().id());
            company = DataCaches.getCompanyCache().getCompanyByCatalog(catalog);
        }
        // After the lookup, a still-missing catalog or company is reported as a catalog error and
        // nothing is opened.
        if (catalog == null || company == null) {
            activity.onReport(
                    ErrorReport.displayed(new IllegalArgumentException(getStringResource(R.string.error_catalog)))
                            .report);

            return;
        }

        final NavigationRequest newRequest;
        // A category whose parametric entry point needs data opens the parametric page, built only
        // from the company and the category; other categories open their direct children in the
        // resolved catalog.
        if (category.isPresent() && category.get().parametricEntryPoint().needsParametricData()) {
            newRequest = NavigationRequest.forParametricCategory(company, category.get());
        } else {
            newRequest =
                    new NavigationRequest(
                            catalog,
                            company,
                            category,
                            NavigationRequest.DisplayMode.DIRECT_CHILDREN);
        }
        if (getDisplayMode() == DisplayMode.HOME) {
            CatalogActivity.start(activity, newRequest);
        } else {
            state.hierarchy.push(newRequest);
        }
    }

    @Override
    public void showSeeAll(final NavigationRequest request) {
        if (!isResumed() || activity.isClosing()) {
            return;
        }
        // Copies the current request and switches it to ALL_CHILDREN, so every descendant is
        // listed rather than only the direct children.
        final NavigationRequest newRequest =
                new NavigationRequest(
                        request, NavigationRequest.DisplayMode.ALL_CHILDREN);
        if (getDisplayMode() == DisplayMode.HOME) {
            CatalogActivity.start(activity, newRequest);
        } else {
            state.hierarchy.push(newRequest);
        }
    }

    @Override
    public void showContent(final NavigationRequest request) {
        if (!isResumed() || activity.isClosing()) {
            return;
        }
        // On a search-results page a new search opens no page: the Resettable listeners are reset
        // instead. From any other page, a copy of the request in SEARCH_RESULTS mode is pushed.
        if (request.displayMode == NavigationRequest.DisplayMode.SEARCH_RESULTS) {
            for (final Resettable listener : listeners.catalogListeners) {
                listener.reset();
            }
        } else {
            state.hierarchy
                    .push(
                            new NavigationRequest(
                                    request, NavigationRequest.DisplayMode.SEARCH_RESULTS));
        }
    }

    @Override
    public void onFurnitureSelected(final Furniture furniture) {
        if (!isResumed() || activity.isClosing()) {
            return;
        }
        // The new furniture page takes the catalog and company of the top page, so the hierarchy
        // must not be empty here.
        final NavigationRequest current = state.hierarchy.peek();
        final NavigationRequest newRequest =
                new NavigationRequest(
                        current.catalog,
                        current.company,
                        furniture.id(),
                        Optional.absent());
        // Only CATALOG_IN_ACTIVITY shows furniture in place; every other fragmentHost opens a separate
        // CatalogActivity.
        if (fragmentHost != ActivityType.ControllerType.CATALOG_IN_ACTIVITY) {
            CatalogActivity.start(activity, newRequest);
        } else {
            state.hierarchy.push(newRequest);
        }
    }

    /**
     * Adds the furniture to the cart once its configuration loads. When the furniture is selected,
     * the page to return to afterwards is found first.
     */
    @Override
    public void onFurnitureToggled(final Furniture furniture, final boolean isSelected) {
        final Optional<NavigationRequest> optPreviousRequest;
        if (isSelected) {
            final ArrayList<NavigationRequest> items = state.hierarchy.items;
            NavigationRequest previousRequest = null;
            // Walks down from the top and stops at the nearest page that is not a parametric
            // display. For [catalog, furnitures, PARAMETRIC_DIMENSIONS] it picks furnitures; if
            // every page is parametric, the bottom one is kept; an empty hierarchy gives absent.
            for (int i = items.size() - 1; i >= 0; i--) {
                previousRequest = items.get(i);
                if (!previousRequest.displayMode.isParametricDisplay()) {
                    break;
                }
            }
            optPreviousRequest = Optional.fromNullable(previousRequest);
        } else {
            optPreviousRequest = Optional.absent();
        }
        // isSelected fills the isFromVisualization flag, so for a selected toggle a modified
        // parametric state alone does not force the parametric page.
        loadConfiguration(
                furniture.id(),
                isSelected,
                configuration -> {
                    // Parametric information is read again when the callback runs, so values
                    // entered on a parametric page in between are used.
                    CartAdder.addToCart(
                            subscriptions,
                            activity,
                            activity,
                            furniture.id(),
                            getParametricInformation());
                    // Pushing the remembered non-parametric page again returns the user to the
                    // listing after the cart addition.
                    if (optPreviousRequest.isPresent()) {
                        state.hierarchy.push(optPreviousRequest.get());
                    }
                },
                NavigationRequest.Action.ADD_TO_CART);
    }

    @Override
    public void onFurnitureRemoved(final Furniture furniture) {
        // Toggles the bookmark. On success it opens the bookmarks destination and shows a crouton
        // that says whether the product was added or removed. On failure it reports the error with
        // the furniture attached.
        BookmarksHelper.toggleBookmark(
                furniture,
                subscriptions,
                isAdded -> {
                    activity.openDestinations(new Scene3dView.Destination[] {Scene3dView.Destination.BOOKMARKS});
                    final CroutonBuilder croutonBuilder =
                            new CroutonBuilder()
                                    .setAction(
                                            getStringResource(R.string.bookmarks),
                                            view -> {
                                                // The crouton action clears this activity's
                                                // croutons, then navigates to the bookmarks item.
                                                de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(activity);
                                                activity.onViewItemClicked(
                                                        NavigationItem
                                                                .forType(
                                                                        NavigationItem
                                                                                .NavigationType
                                                                                .BOOKMARKS));
                                            });
                    final CroutonBuilder text =
                            isAdded
                                    ? croutonBuilder.setText(
                                            getStringResource(R.string.product_added))
                                    : croutonBuilder.setText(
                                            getStringResource(R.string.product_removed));
                    activity.showCrouton(text.config);
                    activity.openDestinations(new Scene3dView.Destination[] {Scene3dView.Destination.BOOKMARKS});
                },
                exception ->
                        activity.onReport(
                                ErrorReport
                                        .displayed(
                                                exception)
                                        .addFurniture(furniture)
                                        .report));
    }

    @Override
    public void onFurnitureSelectionChanged(
            final Furniture furniture, final boolean isSelected) {
        // One handler serves both the replacement and the opening paths below, and attaches the
        // furniture to every report.
        final io.reactivex.functions.Consumer<Throwable> errorHandler =
                exception ->
                        activity.onReport(
                                ErrorReport.displayed(exception)
                                        .addFurniture(furniture)
                                        .report);
        loadConfiguration(
                furniture.id(),
                isSelected,
                configuration -> {
                    boolean needsToOpenConfiguration = true;
                    final NavigationRequest currentRequest = state.hierarchy.peek();
                    // Replacement happens only in visualization mode when the top page is a
                    // collection for replacement that carries a configuration; in any other case
                    // the loaded configuration is opened.
                    if (getDisplayMode().equals(DisplayMode.VISUALIZATION)
                            && currentRequest.displayMode.equals(
                                    NavigationRequest.DisplayMode
                                            .COLLECTION_FOR_REPLACEMENT)) {
                        final Optional<Configuration> optOldConfiguration =
                                currentRequest.getConfiguration();
                        if (optOldConfiguration.isPresent()) {
                            needsToOpenConfiguration = false;
                            // If we replace a configuration, we have to update the navigation
                            // request
                            currentRequest.configurationEntry.get().first =
                                    configuration.furniture().id();
                            currentRequest.configurationEntry.get().second = Optional.of(configuration);

                            final Optional<Configuration> optNewAddedConfiguration =
                                    ConfiguratorOpener.replaceConfiguration(
                                            subscriptions,
                                            optOldConfiguration.get(),
                                            configuration,
                                            Optional.absent(),
                                            errorHandler);
                            if (optNewAddedConfiguration.isPresent()) {
                                currentRequest.configurationEntry =
                                        Optional.of(
                                                new Pair<>(
                                                        optNewAddedConfiguration
                                                                .get()
                                                                .furniture()
                                                                .id(),
                                                        optNewAddedConfiguration));
                            } else {
                                currentRequest.configurationEntry = Optional.absent();
                            }
                        }
                    }

                    if (needsToOpenConfiguration) {
                        // Outside the visualization, opening a configuration replaces the loaded
                        // project cleanly; inside it, the configuration is added to the current
                        // project.
                        final ProjectState.ChangeType changeType =
                                getDisplayMode() != DisplayMode.VISUALIZATION
                                        ? ProjectState.ChangeType.CLEAN_LOAD_CONFIG
                                        : ProjectState.ChangeType.ADD_CONFIGURATIONS;
                        ConfiguratorOpener.openConfiguration(
                                subscriptions,
                                configuration,
                                changeType,
                                Optional.absent(),
                                errorHandler);
                    }
                },
                NavigationRequest.Action.VISUALIZE);
    }

    /**
     * Loads the configuration of a furniture with the current parametric information. A parametric
     * configuration that still needs input pushes a configuration page carrying the action instead
     * of running onSuccess. Load errors are reported.
     */
    private void loadConfiguration(
            final long furnitureId,
            final boolean isFromVisualization,
            final Consumer<Configuration> onSuccess,
            final NavigationRequest.Action action) {
        ProjectLoadHelper.loadConfiguration(
                furnitureId,
                getParametricInformation(),
                subscriptions,
                configuration -> {
                    final boolean isParametricConfig = configuration.isParametric();
                    final boolean needsToShowParametricFragment;
                    if (isParametricConfig) {
                        // Because && binds tighter than ||, the page opens when no parametric
                        // information can be exported, or when the state was modified and the call
                        // did not come from the visualization. For example, a parametric furniture
                        // with empty dimensions and counts gives absent information, so the page
                        // is pushed.
                        if (!getParametricInformation().isPresent()
                                || parametricState.getParametricState().modified
                                        && !isFromVisualization) {
                            needsToShowParametricFragment = true;
                        } else {
                            needsToShowParametricFragment = false;
                        }
                    } else {
                        needsToShowParametricFragment = false;
                    }
                    if (needsToShowParametricFragment) {
                        // The configuration page takes the catalog and company of the top page, so
                        // the hierarchy must not be empty.
                        final NavigationRequest lastRequest = state.hierarchy.peek();
                        state.hierarchy
                                .push(
                                        NavigationRequest.forConfiguration(
                                                lastRequest.catalog,
                                                lastRequest.company,
                                                configuration,
                                                action));
                    } else {
                        onSuccess.accept(configuration);
                    }
                },
                exception -> activity.onReport(ErrorReport.displayed(exception).report));
    }

    @Override
    public void onFurnitureAdded(final Furniture furniture) {
        // Furniture without a URL does nothing here.
        if (furniture.hasUrl()) {
            UrlUtils.openUrl(activity, furniture.url().get());
        }
    }

    @Override
    public void onPredefinedProjectSelected(final PredefinedProject predefinedProject) {
        Optional.absent();
        // Opens the predefined project from the file path it names.
        ConfiguratorOpener.openProjectFile(
                subscriptions,
                new File(predefinedProject.projectFile()));
    }

    @Override
    public void onCaptureSelected(final ServerCapture serverCapture) {
        // Builds a fresh project whose environment is the chosen server capture, and marks its
        // type so the capture is used on opening.
        final Project project = new Project();
        project.environment().serverCaptures().set(Optional.of(serverCapture));
        project.environment().setType(EnvironmentType.SERVER_CAPTURE);

        ConfiguratorOpener.openProject(
                subscriptions,
                exception -> activity.onReport(ErrorReport.displayed(exception).addProject(project).report),
                project,
                false);
    }

    /**
     * Pairs the two listener sets that addListener fills by interface type; hash sets keep each
     * listener at most once per set.
     */
    private static final class Listeners {
        /**
         * Notified with the {@link Resettable#reset()} method when a search is requested while
         * search results are already displayed.
         */
        private final Set<Resettable> catalogListeners = Sets.newHashSet();

        /**
         * Notified with the {@link Loadable#load()} method when back is pressed in drawer or
         * fullscreen mode.
         */
        private final Set<Loadable> parametricListeners = Sets.newHashSet();
    }
}
