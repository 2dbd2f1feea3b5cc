/*
 * Shows the furnitures, predefined projects and server captures of one catalog navigation request,
 * as a grid or a single-column list, and passes clicks on them to the attached catalog controller.
 * The request arrives serialized in the arguments and is read in onCreate. It then decides which
 * data stream onDataChanged builds and how the page is titled and laid out. Order matters:
 * onAttach must find the controller before onCreate builds the adapter and action mode with it,
 * and onCreateView attaches the view holder that the asynchronous load later fills. Loaded
 * children are collected into one list and handed to the adapter only when the stream completes,
 * followed by footer rows.
 */
package com.talrerel.osmose.android.activities.catalog

import android.content.Context
import android.os.Bundle
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.talrerel.osmose.android.activities.fragments.BaseFragment

import com.talrerel.osmose.android.adapters.CategoryChildAdapter
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.activities.BaseActivity
import com.talrerel.osmose.android.util.DisplayTexts
import com.talrerel.osmose.android.util.Preferences
import com.talrerel.osmose.android.util.UrlUtils
import com.talrerel.osmose.android.util.resolvePhotoStyle
import com.talrerel.osmose.android.util.recycler.RecyclerActionMode
import com.talrerel.osmose.android.util.recycler.SelectableAdapter
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder
import com.talrerel.osmose.android.util.views.TalrerelTextView
import com.talrerel.osmose.android.util.views.LoadingOverlay
import com.talrerel.osmose.android.util.views.ViewComponent
import com.talrerel.osmose.core.analytics.Scene3dView
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.database2.DataCaches
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.loaders.FurnitureDataSource
import com.talrerel.osmose.core.model.enums.category_child.ChildType
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.CategoryChild
import com.talrerel.osmose.core.model.objects.server.FCollection
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.PredefinedProject
import com.talrerel.osmose.core.model.objects.server.ServerCapture
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale

/**
 * Grid of the children (furnitures, predefined projects, captures) of a catalog item.
 */
class FurnitureFragment :
    BaseFragment(),
    CategoryChildAdapter.CategoryChildListener,
    SelectableAdapter.CollapseListener,
    RecyclerActionMode.ActionModeListener {
    /**
     * Deserialized from the arguments in onCreate. Every later method dereferences it with !!, so
     * the fragment must be built through newInstance.
     */
    private var catalogItem: NavigationRequest? = null
    private var adapter: CategoryChildAdapter? = null
    /**
     * Decides whether a click toggles a selection or is forwarded to the controller. Selection is
     * enabled only for COLLECTION_FOR_REPLACEMENT.
     */
    private var actionMode: RecyclerActionMode<CategoryChildAdapter.CategoryChildItem>? = null
    /**
     * Non-null only between onAttach and onDetach; a callback that runs outside that window fails
     * on its !!.
     */
    private var catalogController: CatalogView? = null
    /**
     * Holds the inflated views. Its fields are null while detached, which is why the load
     * callbacks check isAttached first.
     */
    private val views = ViewHolder()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Looks up the controller registered for this fragment's target, then registers the
        // fragment as its listener; a null result aborts attachment with an exception.
        catalogController = controller.getController(targetedController) as CatalogView?
        if (catalogController == null) {
            throw ClassCastException(activity!!.localClassName + " must implement CatalogView")
        }
        catalogController!!.addListener(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (arguments != null) {
            catalogItem = arguments!!.getSerializable("CATALOG_ITEM_KEY") as NavigationRequest
        }
        // Both the request and its catalog are required here; a request without a catalog throws.
        val catalog = catalogItem!!.catalog!!
        val parent: Optional<Category> = catalogItem!!.category
        val childInformation = resolvePhotoStyle(catalog, parent)
        // Child labels are drawn only when the controller is in visualization mode.
        val displayChildLabels = catalogController!!.displayMode === CatalogView.DisplayMode.VISUALIZATION
        adapter = CategoryChildAdapter(this, controller, catalogItem!!.catalog, childInformation, displayChildLabels)
        adapter!!.addListener(this)
        // The replacement flow lets the user pick exactly one item. Every other mode disables
        // selection, so clicks go straight to the handlers below.
        actionMode = RecyclerActionMode(
            adapter!! as SelectableAdapter<CategoryChildAdapter.CategoryChildItem>, this,
            if (catalogItem!!.displayMode ===
                NavigationRequest.DisplayMode.COLLECTION_FOR_REPLACEMENT
            ) {
                RecyclerActionMode.SelectionMode.SINGLE_SELECTION
            } else {
                RecyclerActionMode.SelectionMode.NONE
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_furniture_grid, group, false)
        views.attach(layout, bundle)
        // A title appears only on collection pages in visualization mode whose request carries a
        // collection; every other combination hides the title view.
        val title: Optional<String> = when (catalogItem!!.displayMode) {
            NavigationRequest.DisplayMode.COLLECTION, NavigationRequest.DisplayMode.COLLECTION_FOR_REPLACEMENT -> {
                val t: Optional<String> =
                    if (catalogItem!!.collection.isPresent && catalogController!!.displayMode === CatalogView.DisplayMode.VISUALIZATION) {
                        Optional.of(
                            DisplayTexts.getDisplayName(
                                context,
                                ((catalogItem!!.collection).get() as FCollection)
                            )
                        )
                    } else {
                        Optional.absent()
                    }
                t
            }
            else -> Optional.absent()
        }
        if (title.isPresent) {
            views.title!!.visibility = View.VISIBLE
            views.title!!.setText(title.get())
        } else {
            views.title!!.visibility = View.GONE
        }
        views.recycler!!.setHasFixedSize(true)
        // An extended adapter shows prices, so it is laid out as a one-column list whatever the
        // display mode.
        val displayPrice = adapter!!.extended;
        val columnCount =
            if (displayPrice)
                1
            else
                when (if (catalogController!!.furnitureState.fullscreenCatalog) CatalogView.DisplayMode.FULLSCREEN else catalogController!!.displayMode) {
                    CatalogView.DisplayMode.DRAWER -> resources.getInteger(R.integer.categorychild_recyclers_indrawer_columns)
                    CatalogView.DisplayMode.VISUALIZATION -> resources.getInteger(R.integer.categorychild_recyclers_visualization_columns)
                    else -> resources.getInteger(R.integer.categorychild_recyclers_columns)
                }
        val recyclerBuilder = RecyclerBuilder
            .create(views.recycler!!, adapter!!, 1)
            .setSpanCount(columnCount).setStateListener(this)
            .addSpacer(resources.getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin))
        // The empty-placeholder text is chosen with bookmarks first, then search results, then the
        // generic empty-catalog message.
        val emptyView = layout.findViewById<View>(android.R.id.empty) as TextView
        val searchResults = catalogItem!!.displayMode === NavigationRequest.DisplayMode.SEARCH_RESULTS
        emptyView.text = getString(
            if (catalogItem!!.displayMode === NavigationRequest.DisplayMode.BOOKMARKS)
                R.string.bookmarks_empty
            else
                if (searchResults)
                    R.string.no_search_results
                else
                    R.string.catalog_empty
        )
        // The loader must exist before onStart calls onDataChanged, which shows it when the view
        // is attached.
        views.loader = LoadingOverlay.create(
            layout,
            getString(
                if (searchResults)
                    R.string.loading_results
                else
                    R.string.loading_content
            )
        )
        registerRecyclerItem(recyclerBuilder.setPlaceholderView(emptyView))
        // Pairs with saveFirstVisiblePosition in onDestroyView and restoreScrollPosition in
        // onCollapsed, both of which are given this request.
        RecyclerScrollHelper.fadeOutInstant(views.recycler!!)
        return layout
    }

    override fun onStart() {
        super.onStart()
        // The children are loaded when the page shows; an empty grid is filled again.
        onDataChanged()
    }

    override fun showNavigationHelp() {
        super.showNavigationHelp()
        // Search result pages never request the showcase. Other pages request it only outside HOME
        // mode and while the preference for this screen is enabled.
        if (catalogItem!!.displayMode === NavigationRequest.DisplayMode.SEARCH_RESULTS) {
            return
        }
        if (catalogController!!.displayMode !== CatalogView.DisplayMode.HOME && Preferences.isEnabled("CATALOG_SCREEN_FURNITURES_ID")) {
            controller.requestShowcase("CATALOG_SCREEN_FURNITURES_ID")
        }
    }

    override fun onDestroyView() {
        // The position is saved before detach, because detach clears the recycler reference.
        RecyclerScrollHelper.saveFirstVisiblePosition(catalogItem!!, views, views.recycler!!)
        views.detach()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Undoes the registration made in onAttach, so the controller stops calling back into a
        // detached fragment.
        catalogController!!.removeListener(this)
        catalogController = null
        super.onDetach()
    }

    /**
     * Reloads the children when CATEGORY_CHILDREN is among the destinations, and re-binds the
     * adapter when BOOKMARKS is; both can happen in one call.
     */
    override fun onDataChanged(vararg refreshables: Scene3dView.Destination) {
        var needsUpdate = BaseActivity.containsDestination(Scene3dView.Destination.CATEGORY_CHILDREN, *refreshables)
        // When no destinations are passed, the reload is further limited to an adapter that holds
        // no items, so a filled page keeps its list.
        if (needsUpdate && refreshables.isEmpty()) {
            needsUpdate = adapter!!.items.isEmpty()
        }
        if (needsUpdate) {
            // Search results use the plain loader; other modes hand it the adapter through
            // showForItems.
            if (views.isAttached) {
                if (catalogItem!!.displayMode === NavigationRequest.DisplayMode.SEARCH_RESULTS) {
                    (views.loader!!).show()
                } else {
                    (views.loader!!).showForItems(adapter!!)
                }
            }
            // Visualization mode lists only displayable assets; every other mode lists all of
            // them.
            val assetListingStrategy: FurnitureDataSource.DisplayableRule =
                if (catalogController!!.displayMode === CatalogView.DisplayMode.VISUALIZATION) FurnitureDataSource.DisplayableRule.ONLY_DISPLAYABLE else FurnitureDataSource.DisplayableRule.ALL
            // Each request mode maps to one stream of children. A mode not listed falls back to
            // the direct children of the category.
            val childrenObservable: Flowable<CategoryChild> = when (catalogItem!!.displayMode) {
                NavigationRequest.DisplayMode.DIRECT_CHILDREN -> directChildren(assetListingStrategy)
                NavigationRequest.DisplayMode.SEARCH_RESULTS -> {
                    // Search mode needs a search in the controller's furniture state, and the !!
                    // throws without one. Search results exclude rooms, while every other branch
                    // includes them.
                    val search = catalogController!!.furnitureState.search!!
                    val searchOptional = Optional.of(search)
                    // With a collection, the search is limited to that collection of the catalog.
                    // Without one, it runs across the category and all of its descendant
                    // categories.
                    if (catalogItem!!.collection.isPresent) {
                        val collectionOID: Long =
                            (catalogItem!!.collection.get() as FCollection).id()
                        DataLayer.furnitures().getFurnituresByCatalog(
                            catalogItem!!.catalog!!,
                            collectionOID, catalogController!!.parametricInformation, searchOptional, assetListingStrategy,
                            FurnitureDataSource.RoomRule.EXCLUDE_ROOMS
                        )
                            .cast(CategoryChild::class.java)
                    } else {
                        DataLayer.categories().allChildren(catalogItem!!.category, catalogItem!!.catalog!!).toList()
                            .flatMapPublisher {
                                DataLayer.furnitures()
                                    .getFurnituresByCategories(
                                        it, searchOptional,
                                        catalogController!!.parametricInformation,
                                        assetListingStrategy,
                                        FurnitureDataSource.RoomRule.EXCLUDE_ROOMS
                                    )
                            }
                            .cast(CategoryChild::class.java)
                    }
                }
                NavigationRequest.DisplayMode.ALL_CHILDREN -> {
                    // Cached so that the categories are only loaded once for the three queries
                    val categoriesObs = DataLayer.categories()
                        .allChildren(catalogItem!!.category, catalogItem!!.catalog!!)
                        .toList()
                        .cache()
                    // concatWith subscribes in sequence, so furnitures come first, then predefined
                    // projects, then captures, and the grid keeps that order.
                    categoriesObs
                        .flatMapPublisher {
                            DataLayer.furnitures().getFurnituresByCategories(
                                it,
                                Optional.absent(),
                                catalogController!!.parametricInformation,
                                assetListingStrategy,
                                FurnitureDataSource.RoomRule.INCLUDE_ROOMS
                            )
                        }
                        .cast(CategoryChild::class.java)
                        .concatWith(categoriesObs.flatMapPublisher { DataLayer.predefinedProject().loadPredefinedProjects(it) })
                        .concatWith(categoriesObs.flatMapPublisher {
                            DataLayer.serverCaptures().streamCaptures(it)
                        })
                }
                // toList waits for the bookmark id stream to complete, then fetches all bookmarked
                // furnitures with one list of ids.
                NavigationRequest.DisplayMode.BOOKMARKS -> DataCaches.bookmarkStorage.observeFurnitureIds().toList().toFlowable()
                    .flatMap { DataLayer.furnitures().getFurnituresByIds(it) }
                    .cast(CategoryChild::class.java)
                // Both collection modes load the furnitures of the request's collection without a
                // search. A request without a collection gives an empty stream, which still
                // completes and leaves only footer rows.
                NavigationRequest.DisplayMode.COLLECTION, NavigationRequest.DisplayMode.COLLECTION_FOR_REPLACEMENT -> if (catalogItem!!.collection
                        .isPresent
                ) {
                    val collectionOID: Long =
                        (catalogItem!!.collection.get() as FCollection).id()
                    DataLayer.furnitures().getFurnituresByCatalog(
                        catalogItem!!.catalog!!,
                        collectionOID,
                        catalogController!!.parametricInformation,
                        Optional.absent(),
                        assetListingStrategy,
                        FurnitureDataSource.RoomRule.INCLUDE_ROOMS
                    )
                        .cast(CategoryChild::class.java)
                } else {
                    Flowable.empty()
                }
                else -> directChildren(assetListingStrategy)
            }
            // Items are collected here and handed to the adapter only on completion, so the grid
            // is never shown a partial list.
            val categoryChildren = Lists.newArrayList<RecyclerItem<*, *>>()
            // Set once any furniture asks for its price and never reset. For example, children
            // whose displayPrice is false, true, false end with it true.
            var displayPriceAsked = false
            // The stream is kept in the session under the single DATA key.
            session.replaceSubscription(
                Request.DATA,
                childrenObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            categoryChildren.add(
                                adapter!!.createItem(it)
                            )
                            if (!displayPriceAsked && it.type() === ChildType.FURNITURE) {
                                displayPriceAsked = (it as Furniture).displayPrice()
                            }
                        }, {
                            // By the RxJava contract, an error skips the completion callback. The
                            // adapter therefore keeps its previous items, and the error is
                            // reported with the request's category.
                            controller.onReport(
                                ErrorReport.displayed(
                                    it
                                )
                                    .setSubject(getString(R.string.error_data))
                                    .addCategory(
                                        catalogItem!!.category
                                    )
                                    .report
                            )
                        },
                        {
                            if (views.isAttached) {
                                // Taken before any footer row is added, so footer and spacer rows
                                // never count as content.
                                val empty = categoryChildren.isEmpty()
                                // In fullscreen mode, a placeholder sized to the controller's
                                // bottom inset is appended, even to an empty list.
                                if (catalogController!!.displayMode === CatalogView.DisplayMode.FULLSCREEN) {
                                    val m: Int = catalogController!!.insets.bottom
                                    categoryChildren.add(
                                        adapter!!.createPlaceholderItem(
                                            m
                                        )
                                    )
                                }
                                // The price note and the website link are added only when there is
                                // real content. Example: a category with a URL and one furniture
                                // showing its price ends as that furniture, the price note, the
                                // link row, then the closing row.
                                if (!empty) {
                                    if (displayPriceAsked) {
                                        categoryChildren.add(
                                            adapter!!.CategoryChildItem(
                                                "* " + getString(R.string.indicative_price)
                                            )
                                        )
                                    }
                                    val source = catalogItem!!.category
                                    if (source.isPresent && source.get().hasUrl()) {
                                        val url = source.get().url()
                                        // The link text names only the host of the category URL,
                                        // while the row keeps the full URL for onFooterLinkClick.
                                        val host: String = UrlUtils.extractHost(url.get())
                                        val infoText = getString(R.string.category_see_more, host)
                                        val moreText =
                                            getString(R.string.go_to_the_website).toUpperCase(
                                                Locale.getDefault()
                                            )
                                        categoryChildren.add(
                                            adapter!!.CategoryChildItem(
                                                infoText, moreText, url.get() as String
                                            )
                                        )
                                    }
                                }
                                // Every list, empty or not, ends with this row, sized from the
                                // navigation's minimum height.
                                categoryChildren.add(
                                    adapter!!.CategoryChildItem(
                                        true,
                                        catalogController!!.navigation.minHeight
                                    )
                                )
                                (adapter!!).setItems(categoryChildren)
                                // The loader is hidden here only for an empty result; with
                                // content, it is left shown until onCollapsed hides it.
                                if (empty) {
                                    (views.loader!!).hide()
                                }
                            }
                        }
                    )
            )
        }
        // A bookmark change only re-binds the current items; it starts no reload.
        if (BaseActivity.containsDestination(Scene3dView.Destination.BOOKMARKS, *refreshables)) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Streams the furnitures, then the predefined projects, then the captures of the request's
     * category itself, not of its descendants. Without a category, the stream is empty.
     */
    private fun directChildren(
        assetListingStrategy:
        FurnitureDataSource.DisplayableRule
    ): Flowable<CategoryChild> {
        return if (catalogItem!!.category.isPresent) {
            val parent = catalogItem!!.category.get()
            DataLayer.furnitures()
                .getFurnituresByCategory(
                    parent, catalogController!!.parametricInformation, assetListingStrategy,
                    FurnitureDataSource.RoomRule.INCLUDE_ROOMS
                )
                .cast(CategoryChild::class.java)
                .concatWith(DataLayer.predefinedProject().loadPredefinedProjects(Sets.newHashSet<Category>(parent)))
                .concatWith(
                    DataLayer.serverCaptures().streamCaptures(
                        Sets.newHashSet<Category>(
                            parent
                        )
                    )
                )
        } else {
            Flowable.empty()
        }
    }

    /**
     * Each click handler first offers the item to the action mode, and only when onItemClick
     * returns false is the click forwarded to the controller. This one returns false after
     * forwarding and true when the action mode took the click.
     */
    override fun canSelectFurniture(current: CategoryChildAdapter.CategoryChildItem, child: Furniture): Boolean {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onFurnitureSelected(child)
            return false
        }
        return true
    }

    /**
     * Forwarded to the controller as a toggle, with false as the second argument.
     */
    override fun onFurnitureCartAdded(current: CategoryChildAdapter.CategoryChildItem, child: Furniture) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onFurnitureToggled(child, false)
        }
    }

    override fun onFurnitureDetails(current: CategoryChildAdapter.CategoryChildItem, child: Furniture) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onFurnitureSelected(child)
        }
    }

    override fun onFurnitureShown(current: CategoryChildAdapter.CategoryChildItem, child: Furniture) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onFurnitureSelectionChanged(child, false)
        }
    }

    override fun onFurnitureBookmarked(current: CategoryChildAdapter.CategoryChildItem, child: Furniture) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onFurnitureRemoved(child)
        }
    }

    override fun onProjectSelected(current: CategoryChildAdapter.CategoryChildItem, child: PredefinedProject) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onPredefinedProjectSelected(child)
        }
    }

    override fun onCaptureSelected(current: CategoryChildAdapter.CategoryChildItem, child: ServerCapture) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onCaptureSelected(child)
        }
    }

    override fun onFurnitureWebOpened(current: CategoryChildAdapter.CategoryChildItem, child: Furniture) {
        if (!actionMode!!.onItemClick(current)) {
            catalogController!!.onFurnitureAdded(child)
        }
    }

    override fun onSelectionEnded() {}
    fun onFurnitureLongClicked(current: CategoryChildAdapter.CategoryChildItem, furniture: Furniture) {}
    /**
     * Opens the full category URL stored in the footer row.
     */
    override fun onFooterLinkClick(urlToOpen: String) {
        UrlUtils.openUrl(activity!!, urlToOpen)
    }

    /**
     * Collapse callback. It restores the saved scroll position and, in the replacement flow,
     * preselects the furniture of the request's configuration.
     */
    override fun onCollapsed() {
        RecyclerScrollHelper.restoreScrollPosition(catalogItem!!, adapter!!, views, views.recycler!!)
        if (catalogItem!!.displayMode === NavigationRequest.DisplayMode.COLLECTION_FOR_REPLACEMENT) {
            val config: Optional<Configuration> = catalogItem!!.configuration
            if (config.isPresent) {
                val furniture: Furniture = config.get().furniture()
                // A fresh item for the configured furniture is long-clicked through the action
                // mode, which was set to single selection for this mode in onCreate.
                val configItem: CategoryChildAdapter.CategoryChildItem = adapter!!.createItem(furniture)
                actionMode!!.onItemLongClick(configItem)
            }
        }
        if (views.isAttached) {
            (views.loader!!).hide()
        }
    }

    override fun isItemSelectable(itemId: Int): Boolean {
        return false
    }

    override fun prepareActionMode(mode: ActionMode, pMenu: Menu): Boolean {
        return true
    }

    private enum class Request {
        DATA
    }

    /**
     * loader is not looked up in onAttach. onCreateView assigns it after attaching, and onDetach
     * clears it along with the other views.
     */
    private class ViewHolder : ViewComponent() {
        var recycler: RecyclerView? = null
        var title: TalrerelTextView? = null
        var loader: LoadingOverlay.LoadingController? = null
        override fun onAttach(parent: View, bundle: Bundle?) {
            recycler = parent.findViewById(R.id.fragment_furniture_recycler)
            title = parent.findViewById(R.id.fragment_furniture_title)
        }

        override fun onDetach() {
            recycler = null
            title = null
            loader = null
        }
    }

    companion object {
        /**
         * @param catalogItem The catalog item to use.
         * @param targetController The corresponding [ActivityType.ControllerType].
         * @return A new instance to bind.
         */
        @JvmStatic
        fun newInstance(
            catalogItem: NavigationRequest,
            targetController: ActivityType.ControllerType
        ): FurnitureFragment {
            val myFragment = FurnitureFragment()
            val args = Bundle()
            // The opening mode is DRAWER when the controller type's upper-cased name contains
            // DRAWER, and NORMAL otherwise.
            BaseFragment.putFragmentArguments(
                args,
                if (targetController.name.toUpperCase().contains("DRAWER")) BaseFragment.OpeningMode.DRAWER else BaseFragment.OpeningMode.NORMAL,
                targetController
            )
            // The key must match the one onCreate reads, or the request stays null there.
            args.putSerializable("CATALOG_ITEM_KEY", catalogItem)
            myFragment.arguments = args
            return myFragment
        }
    }
}
