/*
 * Presents the home screen: it turns the default catalog into two button bindings, loads slides
 * from the trend and homepage caches, and passes selection, photo-point and shortcut events on to
 * registered panel views. showTab runs the one-time setup and calls markReady. Most other entry
 * points return early while isReady is false. All methods share the HomeState in bindings, the
 * listener sets and currentPoi. Asynchronous work is stored in subscriptions under a LoadSource
 * key, and onDestroy disposes all of it. saveState and restoreState carry the two button states
 * across recreation.
 */
package com.talrerel.osmose.android.activities.chooser

import android.content.Context
import android.os.Bundle
import com.google.common.base.Optional
import com.talrerel.osmose.android.activities.BarcodeActivity
import com.talrerel.osmose.android.activities.CatalogActivity
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode
import com.talrerel.osmose.android.activities.home.HomeSlidesFragment
import com.talrerel.osmose.android.analytics.AnalyticsTracker
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType
import com.talrerel.osmose.android.presentation.partchooser.HomeView
import com.talrerel.osmose.android.presentation.partchooser.HomeView.BindingType
import com.talrerel.osmose.android.presentation.partchooser.HomeView.SlideState
import com.talrerel.osmose.android.presentation.partchooser.HomeView.HomeState
import com.talrerel.osmose.android.presentation.partchooser.HomeView.HomeStyle
import com.talrerel.osmose.android.presentation.partchooser.PanelView
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.Preferences
import com.talrerel.osmose.android.util.ConfigurationLoader
import com.talrerel.osmose.android.util.DisplayTexts
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.views.PhotoPointCallback
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.mapping.ProjectState
import com.talrerel.osmose.core.support.ConfiguratorOpener
import com.talrerel.osmose.core.support.KeyedSubscriptions
import com.talrerel.osmose.core.database2.DataCaches
import com.talrerel.osmose.core.cache.tables.HomePageTable as HomepageCache
import com.talrerel.osmose.core.cache.tables.TrendObservable
import com.talrerel.osmose.core.cache.tables.TrendsTable as TrendCache
import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut
import com.talrerel.osmose.core.model.objects.server.HomeSlide
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashSet

class HomePresenter(instanceKey: ControllerType) : BaseFragment(instanceKey), HomeView {

    /**
     * Cached style, filled on the first getStyle call.
     */
    private var homeStyle: HomeStyle? = null

    /**
     * Holds Rx subscriptions under a LoadSource key, so the slide load and the shortcut navigation
     * are tracked separately until onDestroy disposes them all.
     */
    private val subscriptions = KeyedSubscriptions()

    private val bindings = HomeState()

    /**
     * Panel views that receive slide, selection and load events; as a HashSet, a view that
     * registers twice is still notified once.
     */
    private val listeners = HashSet<PanelView>()
    override val state: HomeState
        get() = bindings

    /**
     * Last photo point that was broadcast, replayed to each newly added callback.
     */
    private var currentPoi = Optional.absent<PhotoPointOfInformation>()

    private val imageListeners = HashSet<PhotoPointCallback>()

    /**
     * Resolves the style resource only once, then returns the cached value; a resolved id outside
     * the four known styles throws instead of falling back to a default.
     */
    override fun getStyle(): HomeStyle {
        if (homeStyle == null) {
            homeStyle = when (ResourceUtils.resolveResourceId(activity, R.id.homepage_style_value)) {
                R.id.homepage_style_classic -> HomeStyle.CLASSIC
                R.id.homepage_style_maisonsdumonde -> HomeStyle.MAISONS_DU_MONDE
                R.id.homepage_style_stressless_consumers -> HomeStyle.STRESSLESS_CONSUMERS
                R.id.homepage_style_stressless_retailers -> HomeStyle.STRESSLESS_RETAILERS
                else -> throw IllegalArgumentException("Unsupported home page style")
            }
        }
        return homeStyle!!
    }

    override fun refresh() {
        showTab(null)
    }

    /**
     * The binding setup runs only until markReady is called, but the listener is registered on
     * every call; refresh passes null, so it only triggers the setup.
     */
    override fun showTab(listener: PanelView?) {
        if (!isReady) {
            setOpeningMode(OpeningMode.NORMAL)

            // The result may be null; bindPrimary and bindSecondary then fall back to the catalogs
            // page and the slide show.
            val defaultCatalog = DataLayer.catalogs().findCatalog(true)
            Companion.bindPrimary(
                bindings.boundState,
                activity,
                defaultCatalog
            )
            Companion.bindSecondary(
                bindings.pendingState,
                activity,
                defaultCatalog
            )
            markReady()
        }
        listener?.let { listeners.add(it) }
    }

    /**
     * Keys go through prefixKey so several presenter instances can share one Bundle without
     * clashing.
     */
    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        outState.putSerializable(prefixKey("PRIMARY_BINDING_KEY"), bindings.boundState)
        outState.putSerializable(prefixKey("SECONDARY_BINDING_KEY"), bindings.pendingState)
    }

    /**
     * The saved values are copied into the existing SlideState objects held by bindings rather
     * than replacing those objects.
     */
    override fun restoreState(bundle: Bundle?) {
        super.restoreState(bundle)
        bundle?.let {
            bindings.boundState.copyFrom(
                it.getSerializable(prefixKey("PRIMARY_BINDING_KEY")) as SlideState
            )
            bindings.pendingState.copyFrom(
                it.getSerializable(prefixKey("SECONDARY_BINDING_KEY")) as SlideState
            )
        }
    }

    /**
     * Returning before super.onStart means nothing starts until showTab has completed its setup.
     */
    override fun onStart() {
        if (!isReady) {
            return
        }

        super.onStart()
        // Slides are fetched only while the list is empty, so restarting the screen keeps the
        // slides already loaded.
        if (bindings.slides.size <= 0) {
            // Trends are produced on the computation scheduler and cached, so a later subscriber
            // gets the same items without reading the table again; ofType drops anything that is
            // not a HomeSlide.
            val trends = Flowable.create(TrendObservable(
                DataProviderHolder.cachesAccess.fetch(CacheType.TRENDS) as TrendCache
            ), BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.computation())
                    .cache()
                    .ofType(HomeSlide::class.java)

            val pages: Flowable<HomeSlide> = Flowable.create(
                HomepageCache.HomePageSource(
                    DataProviderHolder.cachesAccess.fetch(CacheType.HOMEPAGES) as HomepageCache
                ),
                BackpressureStrategy.BUFFER
            )
                .ofType(HomeSlide::class.java)

            // Both sources are merged and observed on the main thread, so bindings.slides is only
            // changed there; slides are appended in arrival order, not grouped by source.
            subscriptions.replaceSubscription(LoadSource.TRENDS, trends
                .mergeWith(pages)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    bindings.slides.add(it)
                }, {
                    activity.onReport(ErrorReport.displayed(it).report)
                }, {
                    // After completion the first slide becomes the selection. An error ends the
                    // stream through the error handler, so listeners are then never told to load
                    // slides.
                    if (!bindings.slides.isEmpty()) {
                        bindings.selectedSlide = bindings.slides.get(0)
                    }
                    notifyListeners(this)
                }))
        }
    }

    override fun onDestroy() {
        subscriptions.disposeAll()
        super.onDestroy()
    }

    /**
     * Removes the view from both sets, so it no longer gets panel events or photo-point updates.
     */
    override fun hideTab(listener: PanelView) {
        listeners.remove(listener)
        imageListeners.remove(listener)
    }

    override fun reset() {
        if (!isReady) {
            return
        }

        // With no origin, no callback is skipped, so every image listener receives the cleared
        // point before the panels are unloaded.
        onPhotoPointsUpdated(Optional.absent(), Optional.absent())
        for (listener in listeners) {
            listener.onHomeUnloaded()
        }
    }

    /**
     * Selects the slide and lets the other listeners follow the selection.
     *
     * @param slide the slide to select
     */
    override fun showSlide(listener: PanelView, slide: HomeSlide, type: HomeSlidesFragment.FocusType) {
        if (!isReady) {
            return
        }

        bindings.selectedSlide = slide

        // The view that made the selection is skipped, so it does not get its own change echoed
        // back.
        for (otherListener in listeners) {
            if (otherListener != listener) {
                otherListener.selectCurrentSlide(type)
            }
        }

        // Moving to another slide drops any photo point shown for the previous one.
        if (currentPoi.isPresent) {
            onPhotoPointsUpdated(Optional.absent(), Optional.absent())
        }
    }

    override fun clearSelection() {
        // The loop repeats only after the video preference has been disabled. Example: the video
        // is enabled but requestShowcase returns false, so it is disabled; the second pass finds
        // the catalog preference enabled, requests that showcase and breaks. At most one showcase
        // is requested per call.
        while (isReady) {
            if (Preferences.isEnabled("HOME_SCREEN_VIDEO_ID")) {
                if (activity.requestShowcase("HOME_SCREEN_VIDEO_ID")) {
                    break
                } else { // the video could not be shown: disable it and check again
                    Preferences.disable("HOME_SCREEN_VIDEO_ID")
                    continue
                }
            } else if (Preferences.isEnabled("HOME_SCREEN_CATALOG_ID")) {
                activity.requestShowcase("HOME_SCREEN_CATALOG_ID")
            } else if (Preferences.isEnabled("HOME_SCREEN_DRAWER_ID")) {
                activity.requestShowcase("HOME_SCREEN_DRAWER_ID")
            }

            break
        }
    }

    /**
     * Records the point even when no callback is registered, so later callbacks still receive it
     * through addPhotoPointCallback.
     */
    override fun onPhotoPointsUpdated(
        origin: Optional<PhotoPointCallback>,
        poi: Optional<PhotoPointOfInformation>
    ) {
        if (!isReady) {
            return
        }

        currentPoi = poi
        for (listener in imageListeners) {
            // Compares by identity, so only the exact callback object that reported the change is
            // skipped.
            if (origin.isPresent && listener === origin.get()) {
                continue
            }
            listener.onPhotoPointChanged(poi)
        }
    }

    override fun addPhotoPointCallback(image: PhotoPointCallback) {
        // The new callback is sent the current point at once, so it matches the others without
        // waiting for the next change.
        imageListeners.add(image)
        image.onPhotoPointChanged(currentPoi)
    }

    override fun removePhotoPointCallback(image: PhotoPointCallback) {
        imageListeners.remove(image)
    }

    /**
     * Disabling first makes clearSelection move on to the catalog or drawer showcase instead of
     * the video.
     */
    override fun onVideoDismissed() {
        Preferences.disable("HOME_SCREEN_VIDEO_ID")
        clearSelection()
    }

    override fun onShortcutSelected(shortcut: HomePageShortcut?) {
        if (!isReady) {
            return
        }

        // A null shortcut only clears the current photo point.
        if (shortcut == null) {
            onPhotoPointsUpdated(Optional.absent(), Optional.absent())
            return
        }
        when (shortcut.type()) {
            HomePageShortcut.ShortcutType.AR -> ConfiguratorOpener.openDefault()
            HomePageShortcut.ShortcutType.CATEGORY -> {
                AnalyticsTracker.flushConfigurator()
                // The category is loaded asynchronously under the SHORTCUT key, and the result is
                // moved to the UI thread with runOnUiThread before the catalog screen starts;
                // failures are reported silently.
                subscriptions.replaceSubscription(
                    LoadSource.SHORTCUT,
                    NavigationRequest.loadCategoryById(
                        activity,
                        shortcut.targetId()
                    ).subscribe({
                        activity.runOnUiThread { CatalogActivity.start(activity, it) }
                    }) {
                        activity.onReport(ErrorReport.silent(it).report)
                    }
                )
            }
            // Same flow as CATEGORY, but the category is looked up by the shortcut's reference
            // string instead of its id.
            HomePageShortcut.ShortcutType.EXTERNAL_CATEGORY -> {
                AnalyticsTracker.flushConfigurator()
                subscriptions.replaceSubscription(
                    LoadSource.SHORTCUT,
                    NavigationRequest.loadCategoryByName(
                        activity,
                        shortcut.targetReference()
                    ).subscribe({
                        activity.runOnUiThread { CatalogActivity.start(activity, it) }
                    }) {
                        activity.onReport(ErrorReport.silent(it).report)
                    }
                )
            }
            HomePageShortcut.ShortcutType.FURNITURE -> {
                // Passes the shared subscriptions so the loading work is disposed with this
                // presenter, and reports failures silently.
                ConfiguratorOpener.openConfigurationById(
                    subscriptions,
                    shortcut.targetId(),
                    Optional.absent(),
                    ProjectState.ChangeType.CLEAN_LOAD_CONFIG,
                    Optional.absent(),
                    { activity.onReport(ErrorReport.silent(it).report) }
                )
            }
            HomePageShortcut.ShortcutType.NEXT_PAGE -> {
                for (listener in listeners) {
                    listener.onHomeLoaded()
                }
            }
            HomePageShortcut.ShortcutType.QR_CODES -> {
                BarcodeActivity.start(activity)
            }
            // When the enable_whitepage resource is false, this shortcut does nothing.
            HomePageShortcut.ShortcutType.WHITEPAGE -> if (getBooleanResource(R.bool.enable_whitepage)) {
                ConfiguratorOpener.openWhitePageCamera()
            }
            else -> throw IllegalArgumentException("Unsupported shortcut type : " + shortcut.type())
        }
    }

    override fun showFurniture(furniture: Furniture) {
        if (isReady) {
            // Starts the catalog screen for the furniture item and passes the home activity title
            // string along with it.
            CatalogActivity.startForFurniture(
                activity,
                furniture,
                Optional.of(getStringResource(R.string.title_activity_home))
            )
        }
    }

    override fun hideFurniture(furniture: Furniture) {
        if (isReady) {
            // Opens the configuration for the furniture id; on failure the displayed report also
            // carries the furniture.
            ConfigurationLoader.openConfiguration(
                activity,
                subscriptions,
                furniture.id(),
                null,
                {
                    activity.onReport(ErrorReport.displayed(it).addFurniture(furniture).report)
                }
            )
        }
    }

    companion object {

        /**
         * Receives the presenter explicitly because the companion has no instance; it does nothing
         * until setup has marked the presenter ready.
         */
        private fun notifyListeners(p: HomePresenter) {
            if (!p.isReady) {
                return
            }
            for (listener in p.listeners) {
                listener.loadSlides()
            }
        }

        /**
         * Fills the category, its catalog, company and display name into the state; an id with no
         * category behind it throws.
         */
        private fun bindCategory(context: Context, state: SlideState, categoryId: Long) {
            DataLayer.categories().getCategory(categoryId).let { category ->
                if (category == null) {
                    throw IllegalArgumentException("Bound category cannot be retrieved : " + categoryId)
                }
                state.category = category
                state.catalog = DataLayer
                    .catalogs()
                    .getCatalogByCategory(category.id())
                state.company = DataCaches.companyCache.getCompanyByCategory(category)
                state.label = DisplayTexts.getDisplayName(context, category)
            }
        }

        /**
         * Resets the state, then uses the first matching case: button hidden, then no catalog,
         * then springboard, then a primary binding, then main categories, and finally the catalogs
         * page. Example: with use_springboard true and a primary binding, the type is SPRINGBOARD
         * and the category data comes from bindCategory.
         */
        private fun bindPrimary(state: SlideState, context: Context, catalog: Catalog?) {
            state.reset()
            // A hidden button keeps the state exactly as reset left it.
            if (!DataLayer.version().getVersion().displayPrimaryButton) {
                // button is hidden
                return
            } else if (null == catalog) {
                // no catalog, bind to the catalogs page
                state.bindingType = BindingType.CATALOGS
                state.label = context.getString(R.string.catalogs)
            } else if (context.resources.getBoolean(R.bool.use_springboard)) {
                state.bindingType = BindingType.SPRINGBOARD
                // In springboard mode, a primary binding supplies the category details; otherwise
                // the catalog and its company are bound directly.
                if (catalog.hasPrimaryBinding()) {
                    bindCategory(context, state, catalog.primaryBinding()!!)
                } else {
                    state.catalog = catalog
                    state.company = DataCaches.companyCache.getCompanyByCatalog(catalog)
                    state.label = context.getString(R.string.catalogs)
                }
            } else if (catalog.hasPrimaryBinding()) {
                // bind to configured category
                state.bindingType = BindingType.BOUND_CATEGORY
                bindCategory(context, state, catalog.primaryBinding()!!)
            } else if (DataLayer.version().isMainCategoriesDisplayed()) {
                state.bindingType = BindingType.MAIN_CATEGORIES
                state.catalog = catalog
                state.company = DataCaches.companyCache.getCompanyByCatalog(catalog)
                state.label = context.getString(R.string.catalogs)
            } else { // bind to the catalogs page
                state.bindingType = BindingType.CATALOGS
                state.label = context.getString(R.string.catalogs)
            }
        }

        /**
         * Resets the state, then leaves the button hidden, binds the slide show when there is no
         * catalog or no secondary binding, or otherwise binds the configured category.
         */
        private fun bindSecondary(state: SlideState, context: Context, catalog: Catalog?) {
            state.reset()
            if (!DataLayer.version().getVersion().displaySecondaryButton) {
                // button is hidden
                return
            } else if (null == catalog || !catalog.hasSecondaryBinding()) {
                // bind to the slide show by default
                state.bindingType = BindingType.SLIDES
                state.label = context.getString(R.string.trends)
            } else { // bind to configured category
                state.bindingType = BindingType.BOUND_CATEGORY
                bindCategory(context, state, catalog.secondaryBinding()!!)
            }
        }
    }

    /**
     * Keys for subscriptions, so a new slide load or shortcut navigation replaces the one already
     * stored under the same key.
     */
    private enum class LoadSource {
        TRENDS, SHORTCUT
    }
}
