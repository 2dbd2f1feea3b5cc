/*
 * Describes one navigation screen: the catalog, company, category, collection, furniture
 * configuration, search query, parametric data and action that apply, and the display mode to use.
 * The private constructor derives contentType from the display mode, and for DIRECT_CHILDREN also
 * from the category. DisplayNavigator then uses contentType to choose a fragment. Static factories
 * build requests for the common entry points by looking up catalogs through DataLayer and
 * companies through the company cache. The loadCategory methods run that lookup off the main
 * thread and deliver the result on it.
 */
package com.talrerel.osmose.android.navigation.content;

import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ParametricConfiguration;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Fields are public and most of them are final. Only configurationEntry and position can be
 * reassigned after construction.
 */
public class NavigationRequest implements FragmentHierarchy.HierarchyItem {
    public final Optional<Category> category;
    public final Optional<FCollection> collection;
    /**
     * The {@link Configuration} might be absent.
     */
    public Optional<Pair<Long, Optional<Configuration>>> configurationEntry;
    public final Optional<String> query;
    public final NavigationRequest.ContentType contentType;
    public final DisplayMode displayMode;
    public final Optional<ParametricConfiguration> parametricConfiguration;
    public final Optional<Action> action;
    public final Catalog catalog;
    public final Company company;
    /**
     * Starts absent and is not set by any code in this class. It is also left out of equals and
     * hashCode, and the copying constructor does not carry it over.
     */
    public Optional<Integer> position = Optional.absent();

    private NavigationRequest(final Catalog catalog,
                              final Company company,
                              final Optional<Category> category,
                              final Optional<FCollection> collection,
                              final Optional<Pair<Long, Optional<Configuration>>> configurationEntry,
                              final DisplayMode displayMode,
                              final Optional<String> query,
                              final Optional<ParametricConfiguration> parametricConfiguration,
                              final Optional<Action> action) {

        this.category = category;
        this.collection = collection;
        this.configurationEntry = configurationEntry;
        this.query = query;
        this.displayMode = displayMode;
        this.parametricConfiguration = parametricConfiguration;
        this.action = action;
        this.catalog = catalog;
        this.company = company;
        // The version flag is read once here. It only matters for SPRINGBOARD, and for
        // DIRECT_CHILDREN when there is no category, where it chooses MAIN_CATEGORIES over
        // CATEGORIES.
        final boolean useMainCategories = DataLayer.version().isMainCategoriesDisplayed();
        // Every case assigns the final contentType and returns at once. A display mode with no
        // case throws, because the final field would otherwise stay unassigned.
        switch (displayMode) {
            case ALL_CHILDREN:
            case BOOKMARKS:
            case SEARCH_RESULTS:
                this.contentType = ContentType.FURNITURES;
                return;
            case CATALOGS:
            case CATALOGS_FOR_SEARCH:
                this.contentType = ContentType.CATALOGS;
                return;
            case COLLECTION:
            case COLLECTION_FOR_REPLACEMENT:
                this.contentType = ContentType.FURNITURES;
                return;
            case DATASHEET:
                this.contentType = ContentType.CONFIGURATION;
                return;
            case DIRECT_CHILDREN:
                // -1 stands for "no category", the same sentinel DisplayNavigator writes into
                // fragment tags.
                final long categoryId = category.isPresent() ? category.get().id() : -1L;
                if (categoryId == -1L) {
                    this.contentType = useMainCategories ? ContentType.MAIN_CATEGORIES : ContentType.CATEGORIES;
                } else if (!category.get().hasChildItems()) {
                    this.contentType = ContentType.CATEGORIES;
                } else {
                    this.contentType = ContentType.FURNITURES;
                }
                return;
            case PARAMETRIC_DIMENSIONS:
            case PARAMETRIC_DIMENSIONS_OPTISSIME:
            case PARAMETRIC_ITEM_COUNT:
            case PARAMETRIC_ITEM_COUNT_OPTISSIME:
                this.contentType = ContentType.OTHER;
                return;
            case SPRINGBOARD:
                this.contentType = useMainCategories ? ContentType.MAIN_CATEGORIES : ContentType.CATEGORIES;
                return;
            default:
                throw new IllegalArgumentException("Unsupported display mode");
        }
    }

    public NavigationRequest(final Catalog catalog,
                             final Company company,
                             final DisplayMode displayMode) {
        // Delegates with an absent category, so DIRECT_CHILDREN built this way becomes a top-level
        // category list.
        this(catalog, company, Optional.absent(), displayMode);
    }

    public NavigationRequest(final Catalog catalog,
                             final Company company,
                             final Optional<Category> category,
                             final DisplayMode displayMode) {
        // Collection, configuration entry, query, parametric configuration and action are all left
        // absent.
        this(catalog, company, category, Optional.absent(), Optional.absent(), displayMode, Optional.absent(), Optional.absent(), Optional.absent());
    }

    public NavigationRequest(final Catalog catalog,
                             final Company company,
                             final long furnitureId,
                             final Optional<String> query) {
        // Opens a furniture datasheet. Only the furniture id is known, so the pair holds the id
        // with an absent configuration, and the content type becomes CONFIGURATION.
        this(catalog, company, Optional.absent(), Optional.absent(), Optional.of(new Pair<Long, Optional<Configuration>>(furnitureId, Optional.absent())), DisplayMode.DATASHEET, query, Optional.absent(), Optional.absent());
    }

    /**
     * Copies every field except position into a request with a new display mode. The constructor
     * runs again, so contentType is recomputed for the new mode.
     */
    public NavigationRequest(final NavigationRequest original, final DisplayMode displayMode) {
        this(original.catalog, original.company, original.category, original.collection, original.configurationEntry,
                displayMode, original.query, original.parametricConfiguration, original.action);
    }

    /**
     * Load a category by Id and send a {@link com.talrerel.osmose.android.navigation.content.NavigationRequest} from it.
     */
    public static Single<NavigationRequest> loadCategoryById(Context context, final long categoryId) {
        // The id is captured by the lambda and the emitted value is ignored. This puts the
        // database lookup inside the chain, so it runs on the scheduler chosen in
        // fromCategoryRequest and not on the caller's thread.
        return fromCategoryRequest(context, Single.just(categoryId).map(ignored -> DataLayer.categories().getCategory(categoryId)));
    }

    /**
     * Load a category by name and send a {@link com.talrerel.osmose.android.navigation.content.NavigationRequest} from it.
     */
    public static Single<NavigationRequest> loadCategoryByName(Context context, final String categoryName) {
        return fromCategoryRequest(context, Single.just(categoryName).map(ignored -> DataLayer.categories().getCategory(categoryName)));
    }

    private static Single<NavigationRequest> fromCategoryRequest(final Context context, final Single<Category> categories) {
        // A null category from the lookup becomes an IllegalArgumentException carrying the
        // localized unknown-category message. subscribeOn moves the work to the computation
        // scheduler, and observeOn delivers the request or the error on the Android main thread.
        return categories.map(category -> {
            if (category == null) {
                throw new IllegalArgumentException(context.getString(R.string.error_deep_linking_unknown_category));
            } else return NavigationRequest.forCategory(category);
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    public static NavigationRequest forCategory(final Category category) {
        final Company company = DataCaches.getCompanyCache().getCompanyByCategory(category);
        // Categories that need parametric data go straight to a dimensions screen. Other
        // categories get DIRECT_CHILDREN, whose content type then depends on the category.
        if (category.parametricEntryPoint().needsParametricData()) return forParametricCategory(company, category);
        else return new NavigationRequest(category.catalog(), company, Optional.of(category), DisplayMode.DIRECT_CHILDREN);
    }

    public static NavigationRequest forBookmarks() {
        final Catalog catalog = DataLayer.catalogs().findCatalog(false);
        return new NavigationRequest(catalog, DataCaches.getCompanyCache().getCompanyByCatalog(catalog), NavigationRequest.DisplayMode.BOOKMARKS);
    }

    public static NavigationRequest forFurniture(Furniture target, Optional<String> filter) {
        // The filter becomes the request's query, and the datasheet constructor sets the display
        // mode to DATASHEET.
        return new NavigationRequest(target.catalog(), DataCaches.getCompanyCache().getCompanyByCatalog(target.catalog()), target.id(), filter);
    }

    /**
     * Chooses the start screen from the use_springboard resource and the main-categories flag.
     * With springboard on and main categories off, it returns SPRINGBOARD on the catalog from
     * findCatalog(true), or CATALOGS if that catalog is null. With springboard on and main
     * categories on, it returns SPRINGBOARD with no category. With springboard off and main
     * categories on, it returns DIRECT_CHILDREN, which gives a MAIN_CATEGORIES content type. With
     * both off, it returns CATALOGS.
     */
    public static NavigationRequest forSpringboard(final Context context) {
        boolean useSpringboard = context.getResources().getBoolean(R.bool.use_springboard);
        final boolean useMainCategories = DataLayer.version().isMainCategoriesDisplayed();
        Catalog catalog = null;
        Company company = null;
        if (useSpringboard && !useMainCategories) {
            catalog = DataLayer.catalogs().findCatalog(true);
            // Without a catalog the springboard cannot be shown
            useSpringboard = catalog != null;
            if (useSpringboard) {
                company = DataCaches.getCompanyCache().getCompanyByCatalog(catalog);
            }
        }

        if (useSpringboard) {
            // The && short-circuits when main categories are displayed, so the catalog is not
            // dereferenced when it may still be null. In that case the category is absent.
            final Optional<Category> category = !useMainCategories && catalog.hasPrimaryBinding() ?
                    Optional.of(DataLayer.categories().getCategory(catalog.primaryBinding())) : Optional.<Category>absent();

            // The catalog can be null here only when main categories are displayed. Otherwise
            // useSpringboard could only have stayed true if the earlier lookup found a catalog.
            if (catalog == null) {
                if (category.isPresent()) {
                    catalog = category.get().catalog();
                } else {
                    catalog = DataLayer.catalogs().findCatalog(false);
                }

                company = DataCaches.getCompanyCache().getCompanyByCatalog(catalog);
            }

            return new NavigationRequest(catalog, company, category, DisplayMode.SPRINGBOARD);
        } else if (useMainCategories) {
            catalog = DataLayer.catalogs().findCatalog(true);
            company = DataCaches.getCompanyCache().getCompanyByCatalog(catalog);
            return new NavigationRequest(catalog, company, DisplayMode.DIRECT_CHILDREN);
        } else {
            // The catalog list carries a null catalog and company. Callers reading getCatalog() on
            // such a request get null.
            return new NavigationRequest(null, null, DisplayMode.CATALOGS);
        }
    }

    public static NavigationRequest forSearchResults() {
        final Catalog catalog = DataLayer.catalogs().findCatalog(true);
        // A null result from findCatalog(true) switches to the catalog list for search, again with
        // a null catalog and company.
        return (catalog != null) ?
                new NavigationRequest(catalog, DataCaches.getCompanyCache().getCompanyByCatalog(catalog), NavigationRequest.DisplayMode.SEARCH_RESULTS)
                : new NavigationRequest(null, null, NavigationRequest.DisplayMode.CATALOGS_FOR_SEARCH);
    }

    /**
     * Create a navigation request that should lead to a {@link DisplayMode#PARAMETRIC_DIMENSIONS} or {@link DisplayMode#PARAMETRIC_DIMENSIONS_OPTISSIME}
     */
    public static NavigationRequest forParametricCategory(final Company company, final Category category) {
        final Catalog catalog = category.catalog();
        final Optional<Category> categoryOptional = Optional.of(category);
        final Optional<FCollection> collectionOptional = Optional.absent();
        final Optional<Pair<Long, Optional<Configuration>>> configurationEntryOptional = Optional.absent();

        final DisplayMode displayMode;
        // OPTIMUM_V1 maps to PARAMETRIC_DIMENSIONS and OPTIMUM_OPTISSIME maps to
        // PARAMETRIC_DIMENSIONS_OPTISSIME. Any other entry point throws, so callers must pass a
        // category that needs parametric data.
        switch (category.parametricEntryPoint()) {
            case OPTIMUM_V1:
                displayMode = DisplayMode.PARAMETRIC_DIMENSIONS;
                break;
            case OPTIMUM_OPTISSIME:
                displayMode = DisplayMode.PARAMETRIC_DIMENSIONS_OPTISSIME;
                break;
            default:
                throw new IllegalArgumentException("Cannot choose parametric display mode for " + category.parametricEntryPoint());
        }

        final Optional<String> query = Optional.absent();
        // The parametric configuration comes from the category's catalog, and the action is fixed
        // to DISPLAY_CATEGORY.
        final Optional<ParametricConfiguration> parametricConfigurationOptional = Optional.of(category.catalog().parametricConfiguration());
        final Optional<Action> action = Optional.of(Action.DISPLAY_CATEGORY);

        NavigationRequest navigationRequest = new NavigationRequest(catalog,
                company,
                categoryOptional,
                collectionOptional,
                configurationEntryOptional,
                displayMode,
                query,
                parametricConfigurationOptional,
                action);
        return navigationRequest;
    }

    /**
     * Always uses PARAMETRIC_DIMENSIONS, whatever entry point the furniture has. It takes the
     * company from the caller instead of the cache, and pairs the furniture id with the given
     * configuration.
     */
    public static NavigationRequest forConfiguration(final Catalog catalog, final Company company, final Configuration configuration, final Action action) {
        return new NavigationRequest(catalog, company, Optional.absent(), Optional.absent(),
                Optional.of(new Pair<Long, Optional<Configuration>>(configuration.furniture().id(), Optional.of(configuration))),
                DisplayMode.PARAMETRIC_DIMENSIONS,
                Optional.absent(),
                Optional.of(configuration.furniture().parametricConfiguration()),
                Optional.of(action));
    }

    /**
     * Differs from forCollection only in its display mode. Both resolve to FURNITURES content, and
     * the collection Optional comes directly from the furniture.
     */
    public static NavigationRequest forReplacement(final Configuration configuration) {
        final Pair<Long, Optional<Configuration>> configurationEntry = new Pair<>(configuration.furniture().id(), Optional.of(configuration));
        final Company company = DataCaches.getCompanyCache().getCompanyByCatalog(configuration.furniture().catalog());
        return new NavigationRequest(configuration.furniture().catalog(), company, Optional.absent(), configuration.furniture().collection(),
                Optional.of(configurationEntry),
                DisplayMode.COLLECTION_FOR_REPLACEMENT,
                Optional.absent(),
                Optional.absent(),
                Optional.absent());
    }

    public static NavigationRequest forCollection(final Configuration configuration) {
        final Pair<Long, Optional<Configuration>> configurationEntry = new Pair<>(configuration.furniture().id(), Optional.of(configuration));
        final Company company = DataCaches.getCompanyCache().getCompanyByCatalog(configuration.furniture().catalog());
        return new NavigationRequest(configuration.furniture().catalog(), company, Optional.absent(), configuration.furniture().collection(),
                Optional.of(configurationEntry),
                DisplayMode.COLLECTION,
                Optional.absent(),
                Optional.absent(),
                Optional.absent());
    }

    public final Optional<Category> getCategory() {
        return this.category;
    }

    public final Optional<FCollection> getCollection() {
        return this.collection;
    }

    /**
     * Returns the configuration half of the pair. It is absent when there is no entry, or when the
     * entry holds only an id, as in a datasheet request.
     */
    public final Optional<Configuration> getConfiguration() {
        if (this.configurationEntry.isPresent()) {
            return this.configurationEntry.get().second;
        } else return Optional.absent();
    }

    public final Catalog getCatalog() {
        return this.catalog;
    }

    public final DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    public final Optional<ParametricConfiguration> getParametricConfiguration() {
        return this.parametricConfiguration;
    }

    @Override
    public final boolean keepsFragment() {
        // True only for the CATALOGS and CATALOGS_FOR_SEARCH display modes, the two modes that
        // produce CATALOGS content.
        return this.contentType.equals(ContentType.CATALOGS);
    }

    @Override
    public boolean equals(final Object that) {
        // An exact class comparison, so an instance of a subclass is never equal to a
        // NavigationRequest.
        if (that == null || that.getClass() != NavigationRequest.class) return false;
        final NavigationRequest request = (NavigationRequest) that;
        // Collection, query, parametric configuration, action and position are not compared, so
        // two requests that differ only in those fields are equal.
        if (!CommonUtils.objectsEqual(this.category, request.category)) return false;
        if (!CommonUtils.objectsEqual(this.displayMode, request.displayMode)) return false;
        if (!CommonUtils.objectsEqual(this.catalog, request.catalog)) return false;
        if (!CommonUtils.objectsEqual(this.company, request.company)) return false;
        if (!CommonUtils.objectsEqual(this.configurationEntry, request.configurationEntry)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal requests produce equal
        // hashes.
        int ret = 0;
        ret = CommonUtils.combineHash(ret, this.category);
        ret = CommonUtils.combineHash(ret, this.configurationEntry);
        ret = CommonUtils.combineHash(ret, this.displayMode);
        ret = CommonUtils.combineHash(ret, this.catalog);
        return CommonUtils.combineHash(ret, this.company);
    }

    public static enum ContentType {
        CATALOGS, CATEGORIES, CONFIGURATION, FURNITURES, MAIN_CATEGORIES, OTHER
    }

    public static enum DisplayMode {
        /**
         * The constructor flag is true for exactly the four parametric modes, the same modes the
         * NavigationRequest constructor maps to ContentType.OTHER.
         */
        ALL_CHILDREN(false), BOOKMARKS(false), CATALOGS(false), CATALOGS_FOR_SEARCH(false), COLLECTION(false), COLLECTION_FOR_REPLACEMENT(false), DIRECT_CHILDREN(
                false), DATASHEET(false), PARAMETRIC_DIMENSIONS(true), PARAMETRIC_DIMENSIONS_OPTISSIME(true), PARAMETRIC_ITEM_COUNT(true), PARAMETRIC_ITEM_COUNT_OPTISSIME(true), SEARCH_RESULTS(
                false), SPRINGBOARD(false);

        private final boolean isParametricDisplay;

        DisplayMode(final boolean isParametricDisplay) {
            this.isParametricDisplay = isParametricDisplay;
        }

        /**
         * @return If the display mode is any of the PARAMETRIC_DIMENSIONS, PARAMETRIC_DIMENSIONS_OPTISSIME,
         * PARAMETRIC_ITEM_COUNT or PARAMETRIC_ITEM_COUNT_OPTISSIME enum.
         */
        public final boolean isParametricDisplay() {
            return this.isParametricDisplay;
        }
    }

    /**
     * The action carried by a parametric navigation request.
     */
    public enum Action {
        /**
         * forConfiguration passes in an action supplied by the caller.
         */
        ADD_TO_CART,
        /**
         * forParametricCategory always uses this action.
         */
        DISPLAY_CATEGORY,
        VISUALIZE,
    }
}
