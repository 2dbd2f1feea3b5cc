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
import com.talrerel.osmose.android.util.ChildInformationFactory
import com.talrerel.osmose.android.util.CollectionTitles
import com.talrerel.osmose.android.util.Tutorials
import com.talrerel.osmose.android.util.UrlOpener
import com.talrerel.osmose.android.util.recycler.RecyclerActionMode
import com.talrerel.osmose.android.util.recycler.RecyclerAdapter
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder
import com.talrerel.osmose.android.util.views.TalrerelTextView
import com.talrerel.osmose.android.util.views.LoadingIndicator
import com.talrerel.osmose.android.util.views.ViewBinder
import com.talrerel.osmose.core.app.errors.AppError
import com.talrerel.osmose.core.app.refresh.Refresher
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.data.layers.FurnitureLayer
import com.talrerel.osmose.core.managers.DataManager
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
    CategoryChildAdapter.Listener,
    RecyclerAdapter.Listener,
    RecyclerActionMode.Callback {
    private var catalogItem: NavigationRequest? = null
    private var adapter: CategoryChildAdapter? = null
    private var actionMode: RecyclerActionMode<CategoryChildAdapter.Item>? = null
    private var controller: CatalogView? = null
    private val views = ViewHolder()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        controller = baseController.controllerFor(router()) as CatalogView
        if (controller == null) {
            throw ClassCastException(activity!!.localClassName + " must implement CatalogView")
        }
        controller!!.register(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (arguments != null) {
            // The key must match the one written by newInstance. Without arguments, catalogItem
            // stays null and the next line throws.
            catalogItem = arguments!!.getSerializable("CATALOG_ITEM_KEY") as NavigationRequest
        }
        val catalog = catalogItem!!.catalog()!!
        val parent: Optional<Category> = catalogItem!!.category()
        val childInformation = ChildInformationFactory.create(catalog, parent)
        // Child labels are shown only in visualization mode.
        val displayChildLabels = controller!!.mode() === CatalogView.Mode.VISUALIZATION
        adapter = CategoryChildAdapter(this, baseController, catalogItem!!.catalog(), childInformation, displayChildLabels)
        adapter!!.setListener(this)
        // Only a collection opened for replacement allows selecting one item. Every other type
        // disables selection, so clicks go straight to the controller.
        actionMode = RecyclerActionMode(
            adapter!!, this,
            if (catalogItem!!.type() ===
                NavigationRequest.Type.COLLECTION_FOR_REPLACEMENT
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
        // A title is shown only for collections in visualization mode. Every other case hides the
        // title view.
        val title: Optional<String> = when (catalogItem!!.type()) {
            NavigationRequest.Type.COLLECTION, NavigationRequest.Type.COLLECTION_FOR_REPLACEMENT -> {
                val t: Optional<String> =
                    if (catalogItem!!.collection().isPresent && controller!!.mode() === CatalogView.Mode.VISUALIZATION) {
                        Optional.of(
                            CollectionTitles.title(
                                context,
                                ((catalogItem!!.collection()).get() as FCollection)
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
        val displayPrice = adapter!!.displayPrice;
        // When prices are displayed, the grid uses a single column and the mode is ignored.
        val columnCount =
            if (displayPrice)
                1
            else
                when (if (controller!!.data().forcesFullscreen()) CatalogView.Mode.FULLSCREEN else controller!!.mode()) {
                    CatalogView.Mode.DRAWER -> resources.getInteger(R.integer.categorychild_recyclers_indrawer_columns)
                    CatalogView.Mode.VISUALIZATION -> resources.getInteger(R.integer.categorychild_recyclers_visualization_columns)
                    else -> resources.getInteger(R.integer.categorychild_recyclers_columns)
                }
        val recyclerBuilder = RecyclerBuilder
            .of(views.recycler!!, adapter!!, 1)
            .columns(columnCount).listener(this)
            .itemMargin(resources.getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin))
        val emptyView = layout.findViewById<View>(android.R.id.empty) as TextView
        val searchResults = catalogItem!!.type() === NavigationRequest.Type.SEARCH_RESULTS
        // The empty text is chosen in this order: bookmarks first, then search results, otherwise
        // the generic catalog message.
        emptyView.text = getString(
            if (catalogItem!!.type() === NavigationRequest.Type.BOOKMARKS)
                R.string.bookmarks_empty
            else
                if (searchResults)
                    R.string.no_search_results
                else
                    R.string.catalog_empty
        )
        views.loader = LoadingIndicator.attach(
            layout,
            getString(
                if (searchResults)
                    R.string.loading_results
                else
                    R.string.loading_content
            )
        )
        setupRecycler(recyclerBuilder.emptyView(emptyView))
        // The recycler is prepared here so that onDataSet can later restore the saved position.
        ScrollPositions.prepare(views.recycler)
        return layout
    }

    override fun onShown() {
        super.onShown()
        // Search results never show the catalog tutorial.
        if (catalogItem!!.type() === NavigationRequest.Type.SEARCH_RESULTS) {
            return
        }
        // The tutorial is also skipped in HOME mode, and shown only if it has not been marked as
        // seen.
        if (controller!!.mode() !== CatalogView.Mode.HOME && Tutorials.shouldShow("CATALOG_SCREEN_FURNITURES_ID")) {
            baseController.showTutorial("CATALOG_SCREEN_FURNITURES_ID")
        }
    }

    override fun onDestroyView() {
        // The scroll position is saved before detach, because detach clears the recycler
        // reference.
        ScrollPositions.save(catalogItem!!, views, views.recycler)
        views.detach()
        super.onDestroyView()
    }

    /**
     * The controller is unregistered before being cleared, so it stops delivering refreshes to a
     * detached fragment.
     */
    override fun onDetach() {
        controller!!.unregister(this)
        controller = null
        super.onDetach()
    }

    override fun refresh(vararg refreshables: Refresher.Refreshable) {
        // With no explicit refreshables, the children are reloaded only while the adapter is still
        // empty. An explicit CATEGORY_CHILDREN request always reloads.
        var needsUpdate = shouldRefresh(Refresher.Refreshable.CATEGORY_CHILDREN, *refreshables)
        if (needsUpdate && refreshables.isEmpty()) {
            needsUpdate = adapter!!.isEmpty()
        }
        if (needsUpdate) {
            // A refresh can arrive while no view exists. In that case only the data is reloaded
            // and the loader is left alone.
            if (views.isAttached()) {
                // Search results always show the loader. Other types show it only while the grid
                // has nothing to display.
                if (catalogItem!!.type() === NavigationRequest.Type.SEARCH_RESULTS) {
                    (views.loader!!).show()
                } else {
                    (views.loader!!).showIfEmpty(adapter!!)
                }
            }
            // In visualization mode only displayable furnitures are listed. Other modes list every
            // furniture.
            val assetListingStrategy: FurnitureLayer.Filter =
                if (controller!!.mode() === CatalogView.Mode.VISUALIZATION) FurnitureLayer.Filter.ONLY_DISPLAYABLE else FurnitureLayer.Filter.ALL
            val childrenObservable: Flowable<CategoryChild> = when (catalogItem!!.type()) {
                NavigationRequest.Type.DIRECT_CHILDREN -> directChildren(assetListingStrategy)
                NavigationRequest.Type.SEARCH_RESULTS -> {
                    val search = controller!!.data().search!!
                    val searchOptional = Optional.of(search)
                    // A search inside a collection queries that collection. Otherwise it covers
                    // every descendant category of the item. Both cases exclude rooms.
                    if (catalogItem!!.collection().isPresent) {
                        val collectionOID: Long =
                            (catalogItem!!.collection().get() as FCollection).id()
                        DataLayer.furnitures().getForCollection(
                            catalogItem!!.catalog()!!,
                            collectionOID, controller!!.parametricInformation(), searchOptional, assetListingStrategy,
                            FurnitureLayer.Rooms.EXCLUDE_ROOMS
                        )
                            .cast(CategoryChild::class.java)
                    } else {
                        // The descendant categories are gathered into one list, so a single
                        // furniture query covers all of them.
                        DataLayer.categories().allChildren(catalogItem!!.category(), catalogItem!!.catalog()!!).toList()
                            .flatMapPublisher {
                                DataLayer.furnitures()
                                    .getForCategories(
                                        it, searchOptional,
                                        controller!!.parametricInformation(),
                                        assetListingStrategy,
                                        FurnitureLayer.Rooms.EXCLUDE_ROOMS
                                    )
                            }
                    }
                }
                NavigationRequest.Type.ALL_CHILDREN -> {
                    // Cached so that the categories are only loaded once for the three queries
                    val categoriesObs = DataLayer.categories()
                        .allChildren(catalogItem!!.category(), catalogItem!!.catalog()!!)
                        .toList()
                        .cache()
                    // The three sources are concatenated in order: furnitures first, then
                    // predefined projects, then server captures. Each source starts only after the
                    // previous one completes, so the grid keeps that grouping.
                    categoriesObs
                        .flatMapPublisher {
                            DataLayer.furnitures().getForCategories(
                                it,
                                Optional.absent(),
                                controller!!.parametricInformation(),
                                assetListingStrategy,
                                FurnitureLayer.Rooms.INCLUDE_ROOMS
                            )
                        }
                        .cast(CategoryChild::class.java)
                        .concatWith(categoriesObs.flatMapPublisher { DataLayer.predefinedProjects().getForCategories(it) })
                        .concatWith(categoriesObs.flatMapPublisher {
                            DataLayer.serverCaptures().getForCategories(it)
                        })
                }
                // The bookmarked ids are collected into one list and fetched in a single query.
                NavigationRequest.Type.BOOKMARKS -> DataManager.bookmarks().furnitureIds().toList().toFlowable()
                    .flatMap { DataLayer.furnitures().getByIds(it) }
                    .cast(CategoryChild::class.java)
                // A collection item without a collection yields an empty stream. Completion still
                // runs, so the empty view and footer appear.
                NavigationRequest.Type.COLLECTION, NavigationRequest.Type.COLLECTION_FOR_REPLACEMENT -> if (catalogItem!!.collection()
                        .isPresent
                ) {
                    val collectionOID: Long =
                        (catalogItem!!.collection().get() as FCollection).id()
                    DataLayer.furnitures().getForCollection(
                        catalogItem!!.catalog()!!,
                        collectionOID,
                        controller!!.parametricInformation(),
                        Optional.absent(),
                        assetListingStrategy,
                        FurnitureLayer.Rooms.INCLUDE_ROOMS
                    )
                        .cast(CategoryChild::class.java)
                } else {
                    // An empty stream completes at once and still reaches the completion handler.
                    Flowable.empty()
                }
                else -> directChildren(assetListingStrategy)
            }
            val categoryChildren = Lists.newArrayList<CategoryChildAdapter.Item>()
            var displayPriceAsked = false
            // The load is registered under Request.DATA in the fragment's subscriptions.
            subscriptions.put(
                Request.DATA,
                childrenObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            categoryChildren.add(
                                adapter!!.itemOf(it)
                            )
                            // The indicative-price note is shown if any furniture asks for a
                            // displayed price. Once one does, the flag stays true and later items
                            // are not checked.
                            if (!displayPriceAsked && it.type() === ChildType.FURNITURE) {
                                displayPriceAsked = (it as Furniture).displayPrice()
                            }
                        }, {
                            // On error the partial list is discarded and the completion handler
                            // never runs, so the adapter keeps its previous items.
                            baseController.onReport(
                                AppError.builder(
                                    it
                                )
                                    .message(getString(R.string.error_data))
                                    .context(
                                        catalogItem!!.category()
                                    )
                                    .build()
                            )
                        },
                        {
                            if (views.isAttached()) {
                                // This is measured before the spacer and footer rows are added, so
                                // it reflects only the real children.
                                val empty = categoryChildren.isEmpty()
                                // In fullscreen mode the spacer uses the bottom inset height, so
                                // the last cards are not covered by the bottom inset.
                                if (controller!!.mode() === CatalogView.Mode.FULLSCREEN) {
                                    val m: Int = baseController.bottomInset()
                                    categoryChildren.add(
                                        adapter!!.spacerItem(
                                            m
                                        )
                                    )
                                }
                                // The price note and the category link are added only when at
                                // least one child was loaded. They come after the optional
                                // fullscreen spacer.
                                if (!empty) {
                                    if (displayPriceAsked) {
                                        categoryChildren.add(
                                            CategoryChildAdapter.Item(
                                                adapter!!, "* " + getString(R.string.indicative_price)
                                            )
                                        )
                                    }
                                    val source = catalogItem!!.category()
                                    // The link row appears only for a category that has a URL. Its
                                    // text shows just the host, while a click opens the full URL.
                                    if (source.isPresent && source.get().hasUrl()) {
                                        val url = source.get().url()
                                        val host: String = UrlOpener.host(url.get())
                                        val infoText = getString(R.string.category_see_more, host)
                                        val moreText =
                                            getString(R.string.go_to_the_website).toUpperCase(
                                                Locale.getDefault()
                                            )
                                        categoryChildren.add(
                                            CategoryChildAdapter.Item(
                                                adapter!!, infoText, moreText, url.get() as String
                                            )
                                        )
                                    }
                                }
                                // The footer row is added even when there are no children. An
                                // empty result still ends with exactly this one row.
                                categoryChildren.add(
                                    CategoryChildAdapter.Item(
                                        adapter!!, true,
                                        controller!!.data().footerHeight
                                    )
                                )
                                (adapter!!).setItems(categoryChildren)
                                // With no children the loader is hidden here. Otherwise onDataSet
                                // hides it once the adapter has taken the items.
                                if (empty) {
                                    (views.loader!!).hide()
                                }
                            }
                        }
                    )
            )
        }
        // A bookmark change refreshes only the bookmark state of the existing items, without
        // reloading them.
        if (shouldRefresh(Refresher.Refreshable.BOOKMARKS, *refreshables)) {
            adapter!!.refreshBookmarks()
        }
    }

    /**
     * Only the direct parent category is queried, not its descendants. Furnitures come first, then
     * projects, then captures. An item without a category yields nothing.
     */
    private fun directChildren(
        assetListingStrategy:
        FurnitureLayer.Filter
    ): Flowable<CategoryChild> {
        return if (catalogItem!!.category().isPresent) {
            val parent = catalogItem!!.category().get()
            DataLayer.furnitures()
                .getForCategory(
                    parent, controller!!.parametricInformation(), assetListingStrategy,
                    FurnitureLayer.Rooms.INCLUDE_ROOMS
                )
                .cast(CategoryChild::class.java)
                .concatWith(DataLayer.predefinedProjects().getForCategories(Sets.newHashSet<Category>(parent)))
                .concatWith(
                    DataLayer.serverCaptures().getForCategories(
                        Sets.newHashSet<Category>(
                            parent
                        )
                    )
                )
        } else {
            Flowable.empty()
        }
    }

    override fun onFurnitureClicked(current: CategoryChildAdapter.Item, child: Furniture): Boolean {
        // If the action mode consumes the click as a selection, the furniture is not opened. The
        // return value reports whether the click was consumed.
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.openFurniture(child)
            return false
        }
        return true
    }

    override fun onFurnitureAddClicked(current: CategoryChildAdapter.Item, child: Furniture) {
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.addFurniture(child, false)
        }
    }

    override fun onFurnitureInfoClicked(current: CategoryChildAdapter.Item, child: Furniture) {
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.showFurnitureInfo(child)
        }
    }

    override fun onFurnitureReplaceClicked(current: CategoryChildAdapter.Item, child: Furniture) {
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.replaceFurniture(child, false)
        }
    }

    override fun onFurnitureBookmarkClicked(current: CategoryChildAdapter.Item, child: Furniture) {
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.toggleBookmark(child)
        }
    }

    override fun onPredefinedProjectClicked(current: CategoryChildAdapter.Item, child: PredefinedProject) {
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.openPredefinedProject(child)
        }
    }

    override fun onServerCaptureClicked(current: CategoryChildAdapter.Item, child: ServerCapture) {
        if (!actionMode!!.onItemClicked(current)) {
            controller!!.openServerCapture(child)
        }
    }

    override fun onDataCleared() {}
    override fun onFurnitureLongClicked(current: CategoryChildAdapter.Item, furniture: Furniture) {}
    override fun onLinkClicked(urlToOpen: String) {
        UrlOpener.open(activity!!, urlToOpen)
    }

    /**
     * Runs after the adapter receives its items. It restores the saved scroll position first, then
     * preselects the furniture of the configuration being replaced, if any.
     */
    override fun onDataSet() {
        ScrollPositions.restore(catalogItem!!, adapter!!, views, views.recycler)
        if (catalogItem!!.type() === NavigationRequest.Type.COLLECTION_FOR_REPLACEMENT) {
            val config: Optional<Configuration> = catalogItem!!.configuration()
            if (config.isPresent) {
                val furniture: Furniture = config.get().furniture()
                val configItem: CategoryChildAdapter.Item = adapter!!.itemOf(furniture)
                actionMode!!.select(configItem)
            }
        }
        if (views.isAttached()) {
            (views.loader!!).hide()
        }
    }

    override fun onActionItemClicked(itemId: Int): Boolean {
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, pMenu: Menu): Boolean {
        return true
    }

    private enum class Request {
        DATA
    }

    /**
     * Binds the recycler and the title from the layout. The loader is assigned separately in
     * onCreateView, but unbind still clears it along with the other views.
     */
    private class ViewHolder : ViewBinder() {
        var recycler: RecyclerView? = null
        var title: TalrerelTextView? = null
        var loader: LoadingIndicator.Handle? = null
        override fun bind(parent: View, bundle: Bundle?) {
            recycler = parent.findViewById(R.id.fragment_furniture_recycler)
            title = parent.findViewById(R.id.fragment_furniture_title)
        }

        override fun unbind() {
            recycler = null
            title = null
            loader = null
        }
    }

    companion object {
        /**
         * @param catalogItem The catalog item to use.
         * @param targetController The corresponding [Controller.Type].
         * @return A new instance to bind.
         */
        @JvmStatic
        fun newInstance(
            catalogItem: NavigationRequest,
            targetController: Controller.Type
        ): FurnitureFragment {
            val myFragment = FurnitureFragment()
            val args = Bundle()
            BaseFragment.putArguments(
                args,
                if (targetController.name.toUpperCase().contains("DRAWER")) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL,
                targetController
            )
            // This key must match the one read in onCreate.
            args.putSerializable("CATALOG_ITEM_KEY", catalogItem)
            myFragment.arguments = args
            return myFragment
        }
    }
}
