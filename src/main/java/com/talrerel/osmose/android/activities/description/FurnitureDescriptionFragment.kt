/*
 * Displays the datasheet of one furniture configuration as a vertical list of tab sections, with a
 * header photo given a parallax offset and two pop-ups (reviews and photo album) hosted as child
 * fragments. On attach it gets the catalog controller from the base fragment's controller, takes
 * that controller's configuration controller, clears it and registers itself. From then on the
 * configuration controller drives the screen through the CounterView, Dismissable and Navigable
 * callbacks. dismiss() builds the list from the configuration state's options, and the adapter
 * calls onTabClicked back to bind each section's holder. popUpState records which pop-up is open,
 * survives recreation through the saved bundle, and gates the show and hide calls so each pop-up
 * is added or removed at most once per transition.
 */
package com.talrerel.osmose.android.activities.description

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.android.activities.BaseActivity
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.adapters.DescriptionAdapter
import com.talrerel.osmose.android.adapters.PhotoRecyclerAdapter
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.e.listeners.EntryListener
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView
import com.talrerel.osmose.android.presentation.partchooser.configuration.ConfigurationView
import com.talrerel.osmose.android.presentation.partchooser.configuration.CounterView
import com.talrerel.osmose.android.presentation.partchooser.configuration.Dismissable
import com.talrerel.osmose.android.presentation.partchooser.configuration.Navigable
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.Preferences
import com.talrerel.osmose.android.util.BookmarksHelper
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.recycler.LayoutManagerCachingLinear
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder
import com.talrerel.osmose.android.util.createRequestOptions
import com.talrerel.osmose.android.util.views.ButtonFactory
import com.talrerel.osmose.android.util.views.FaqShowcase
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.Tintable
import com.talrerel.osmose.core.analytics.AnalyticsService
import com.talrerel.osmose.core.analytics.AnalyticsTracker
import com.talrerel.osmose.core.analytics.Scene3dView
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs
import com.talrerel.osmose.core.model.objects.server.FCollection
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.FurnitureDynamicField
import com.talrerel.osmose.core.util.PhotoStyle
import java.io.File
import java.io.IOException

/**
 * Shows more details about a piece of [Furniture] :
 * - A big photo of the furniture with properties
 * - Technical information
 * - More informations (dimensions, weight, etc)
 */
class FurnitureDescriptionFragment : BaseFragment(), DescriptionAdapter.DescriptionListener, CounterView, Dismissable, Navigable {
    /**
     * Current pop up to display.
     */
    private enum class PopUpState {
        /**
         * No pop-up is open; showSummary and showCount act only from this state.
         */
        HIDDEN,
        /**
         * The reviews pop-up is open; showSummary sets this state and only hideSummary leaves it.
         */
        COMMENTS,
        /**
         * The album pop-up is open; showCount sets this state and only hideCount leaves it.
         */
        ALBUM
    }

    /**
     * View controller of the configuration.
     */
    private var configurationController: ConfigurationView? = null

    /**
     * View controller of the catalog.
     */
    private var catalogController: CatalogView? = null

    /**
     * Selected item metadata
     */
    private var catalogItem: NavigationRequest? = null

    /**
     * Main adapter, holds the different sub list sections (details, album, etc)
     */
    private lateinit var adapter: DescriptionAdapter

    /**
     * Photo recycler adapter (pictures grid, etc)
     */
    private var albumAdapter: PhotoRecyclerAdapter? = null

    /**
     * View management utilities
     */
    private val views = DescriptionView()

    /**
     * Currently pop up shown
     */
    private var popUpState = PopUpState.HIDDEN

    /**
     * Reads the NavigationRequest stored by newInstance and wires this fragment to the controllers
     * before any view exists. The arguments bundle and the catalog item are both required: a
     * fragment created without newInstance fails on the non-null assertions. The configuration is
     * cleared before register(this), so registration starts from an empty state. When the request
     * carries a configuration entry, the entry's first value (a Long) goes to the configuration
     * controller together with the catalog's parametric information.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val arguments = arguments!!
        catalogItem = arguments.getSerializable(DATASHEET_CATALOG_ITEM_KEY) as NavigationRequest?
        catalogController = controller.getController(targetedController) as CatalogView
        configurationController = catalogController!!.configurationView
        configurationController!!.clearConfiguration()
        configurationController!!.register(this)
        val itemWrapper = catalogItem!!
        // Maps the optional pair to its first element. A present entry (12L, x) becomes
        // Optional.of(12L); an absent entry stays absent, and then no parametric information is
        // set.
        val parametricInfo: Optional<Long> = if (itemWrapper.configurationEntry.isPresent) Optional.of(itemWrapper.configurationEntry.get().first) else Optional.absent()
        if (parametricInfo.isPresent) configurationController!!.setParametricInformation(parametricInfo.get(), catalogController!!.parametricInformation)
    }

    /**
     * Restores the open pop-up from the saved bundle, falling back to HIDDEN when the value is
     * missing or null. The adapter is created once per fragment instance, with this fragment
     * passed for both constructor arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            val tmp = savedInstanceState.getSerializable(MAIN_POP_UP_STATE_KEY) as PopUpState?
            popUpState = tmp ?: PopUpState.HIDDEN
        }
        adapter = DescriptionAdapter(this, this)
    }

    /**
     * Inflates the layout, lets the DescriptionView helper bind its view references, then attaches
     * the main vertical list to the adapter created in onCreate. The adapter gets its items only
     * in dismiss(), so the list starts empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Fill view
        val rootView = inflater.inflate(R.layout.fragment_description, container, false)
        views.attach(rootView, savedInstanceState)
        // Attach main list
        val recyclerView = views.recyclerView!!
        // The list uses a vertical, non-reversed LayoutManagerCachingLinear, and the built
        // recycler is registered with the base fragment through registerRecyclerItem.
        registerRecyclerItem(RecyclerBuilder.create(LayoutManagerCachingLinear(recyclerView.context, RecyclerView.VERTICAL, false), recyclerView, adapter))
        // Adapt for parallax effect
        views.recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Recomputes the header photo offset whenever the scroll state changes. While the
            // first list row is visible it passes Int.MIN_VALUE. Otherwise it passes the new
            // scroll state value itself, for example SCROLL_STATE_IDLE (0) after a fling stops
            // with row 0 off screen. The views.attached check ignores callbacks that arrive after
            // the views are detached.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (views.attached) {
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    val verticalOffset = if (lm.findFirstVisibleItemPosition() == 0) Int.MIN_VALUE else newState
                    views.parallaxPhoto(verticalOffset)
                }
            }
        })
        // Set current positions
        views.parallaxPhoto(0)
        return rootView
    }

    /**
     * Detaches the view helper before the base class tears the view down. The scroll listener,
     * dismiss(), onDataChanged and the pop-up methods all check views.attached before touching any
     * view.
     */
    override fun onDestroyView() {
        views.detach()
        super.onDestroyView()
    }

    /**
     * If the configuration controller already holds a configuration when the fragment becomes
     * visible, dismiss() builds the list right away. Otherwise nothing is shown until dismiss() is
     * called.
     */
    override fun onStart() {
        super.onStart()
        val state = configurationController!!.state
        if (state.hasConfiguration()) {
            dismiss()
        }
    }

    /**
     * Stops the datasheet analytics timer that dismiss() starts, keyed by the same furniture. It
     * runs only when a configuration exists, because the furniture is read from that
     * configuration.
     */
    override fun onStop() {
        val state = configurationController!!.state
        if (state.hasConfiguration()) {
            AnalyticsTracker.stopTimer(AnalyticsService.AnalyticsAction.DATASHEET, state.configuration.furniture())
        }
        super.onStop()
    }

    /**
     * Saves the pop-up state so onCreate can restore it when the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(MAIN_POP_UP_STATE_KEY, popUpState)
    }

    /**
     * Undoes onAttach: removes this fragment from the catalog controller's listeners, unregisters
     * it from the configuration controller, then drops both references. Every callback here
     * dereferences those references with !!, so nothing may call into this fragment after detach.
     */
    override fun onDetach() {
        catalogController!!.removeListener(this)
        catalogController = null
        configurationController!!.unregister(this)
        configurationController = null
        super.onDetach()
    }

    override fun showNavigationHelp() {
        super.showNavigationHelp()
        // Get matching tutorial id
        val furniture = configurationController!!.state.configuration.furniture()
        // The tutorial depends on whether the current furniture is displayable. The hosting
        // controller is asked to show it only while Preferences still has that id enabled.
        val toJump = if (furniture.isDisplayable()) FURNITURE_SCREEN_VISUALIZE_TUTORIAL_ID else FURNITURE_SCREEN_NOVISUALIZE_TUTORIAL_ID
        // Jump if not already seen
        if (Preferences.isEnabled(toJump)) {
            controller.requestShowcase(toJump)
        }
    }

    /**
     * Handles only this screen's two tutorial ids: it shows the matching showcase layout and text
     * and returns true. Any other id, including null, returns false.
     */
    override fun showShowcase(id: Any?): Boolean {
        return if (FURNITURE_SCREEN_VISUALIZE_TUTORIAL_ID.equals(id)) {
            FaqShowcase.show(activity, Optional.absent(), R.layout.showcase_details_visualize, R.string.showcase_description_visualize, FURNITURE_SCREEN_VISUALIZE_TUTORIAL_ID)
            true
        } else if (FURNITURE_SCREEN_NOVISUALIZE_TUTORIAL_ID.equals(id)) {
            FaqShowcase.show(activity, Optional.absent(), R.layout.showcase_details_novisualize, R.string.showcase_description_novisualize, FURNITURE_SCREEN_NOVISUALIZE_TUTORIAL_ID)
            true
        } else {
            false
        }
    }

    /**
     * Refreshes the details and comments rows when bookmarks change. It returns early unless
     * BOOKMARKS is among the destinations, the views are attached and a configuration exists. For
     * each DETAILS or COMMENTS option it creates a fresh item and looks up its position in the
     * adapter. A negative position means the item was not found, so nothing is notified. Options
     * on other tabs are ignored.
     */
    override fun onDataChanged(vararg destinations: Scene3dView.Destination) {
        // Check if we need to do anything
        if (!BaseActivity.containsDestination(Scene3dView.Destination.BOOKMARKS, *destinations) || !views.attached || !configurationController!!.state.hasConfiguration()) return
        // Try to find a matching details / comments item
        for (option in configurationController!!.state.options) when (option.tab) {
            FurnitureDescTabs.DETAILS -> {
                val index = adapter.getGlobalPositionOf(adapter.createItem(option))
                if (index >= 0) {
                    views.notifyItemChanged(index)
                }
            }
            FurnitureDescTabs.COMMENTS -> {
                val index = adapter.getGlobalPositionOf(adapter.createItem(option))
                if (index >= 0) {
                    views.notifyItemChanged(index)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Builds the screen for the configuration the configuration controller currently holds. It
     * stores that configuration as the second value of the catalog item's configuration entry and
     * notifies the catalog, so the entry must be present or get() throws. It then starts the
     * analytics timer that onStop stops, schedules navigation help and rebuilds the adapter items.
     * It loads or hides the header photo and, while the list is not yet visible, animates the list
     * and photo in. A call while the views are detached does nothing.
     */
    override fun dismiss() {
        // Do not do anything if views are detached
        if (!views.attached) return
        // Actually set the new furniture if needed
        catalogItem!!.configurationEntry.get().second = Optional.of(configurationController!!.state.configuration)
        catalogController!!.notifyConfigurationChanged()
        // Do something with the current state (start analytics)
        AnalyticsTracker.startTimer(AnalyticsService.AnalyticsAction.DATASHEET, configurationController!!.state.configuration.furniture())
        // Navigation help
        scheduleNavigationHelp()
        // Set new items
        val items = Lists.newArrayListWithCapacity<DescriptionAdapter.DescriptionItem>(configurationController!!.state.options.size)
        // Creates one item per option, in the order of state.options. The capacity is sized to
        // that count before the two spacers are appended.
        for (tab in configurationController!!.state.options) {
            items.add(adapter.createItem(tab))
        }
        // Spacers are added only when there is at least one section, so an empty option list
        // leaves the adapter empty. With dirty set, the top spacer is a fixed dimension. Otherwise
        // it is the controller's header height plus the items spacer: a 56 px header and a 16 px
        // spacer give 72 px.
        if (!items.isEmpty()) {
            // Add top spacer, has to be more precise if no tabs
            val topSpacerSize = if (configurationController!!.state.dirty) resources.getDimensionPixelOffset(R.dimen.furniture_description_top_margin) else controller.headerHeight + resources.getDimensionPixelOffset(R.dimen.furniture_description_items_spacer)
            items.add(adapter.DescriptionItem(false, topSpacerSize))
            // Add bottom spacer, always has the same size
            val bottomSpacerSize = resources.getDimensionPixelOffset(R.dimen.furniture_description_bottom_margin)
            items.add(adapter.DescriptionItem(true, bottomSpacerSize))
        }
        adapter.setItems(items)
        // Set main photo
        if (configurationController!!.state.dirty) {
            // The header photo is shown only when the state is dirty. mainPhoto() must then be
            // present, because get() is called on it unconditionally.
            views.photo!!.visibility = View.VISIBLE
            val source = configurationController!!.state.configuration.furniture().mainPhoto().get()
            val manager = Glide.with(this)
            val requestBuilder = manager.load(source)
            val styledRequest = requestBuilder.apply(imageOptions)
            // thumbnail(0.1f) makes Glide first show a version of the same request at a tenth of
            // the size, while the full image, fitted by imageOptions, loads.
            views.photo!!.set(styledRequest.thumbnail(0.1f))
        } else {
            views.photo!!.visibility = View.GONE
        }
        // Show content
        views.background!!.visibility = View.GONE
        // The entry animation runs only while the list is not yet visible, so a later dismiss() on
        // a screen already shown just swaps the content. The list starts 200 ms after the call and
        // the photo 400 ms after it. If the fragment's own view animation is still running, both
        // delays grow by 100 ms (300 and 500). A null animation is not equal to false, so a view
        // with no animation keeps the shorter delays.
        if (views.recyclerView!!.visibility != View.VISIBLE) {
            var listDelay = 200
            var photoDelay = 400
            if (view?.animation?.hasEnded() == false) {
                listDelay = 300
                photoDelay = 500
            }
            // Hide
            val hideList = ViewUtils.AnimationBuilder.create(views.recyclerView, ViewUtils.AnimationType.TO_THE_BOTTOM)
            // INSTANT mode puts the list at its hidden position and fades the photo out at once,
            // so the delayed show animations below start from those positions.
            hideList.mode = ViewUtils.AnimationMode.INSTANT
            hideList.start()
            val hidePhoto = ViewUtils.AnimationBuilder.create(views.photo, ViewUtils.AnimationType.ALPHA_OUT)
            hidePhoto.mode = ViewUtils.AnimationMode.INSTANT
            hidePhoto.start()
            // Show
            val showList = ViewUtils.AnimationBuilder.create(views.recyclerView, ViewUtils.AnimationType.FROM_SIDE_VERTICAL)
            showList.delay = listDelay.toLong()
            // The list slides in with a slight overshoot (tension 0.5) over 450 ms. The photo
            // fades in over the same 450 ms, starting 200 ms after the list.
            showList.interpolator = OvershootInterpolator(0.5f)
            showList.duration = 450L
            showList.start()
            val showPhoto = ViewUtils.AnimationBuilder.create(views.photo, ViewUtils.AnimationType.ALPHA_IN)
            showPhoto.delay = photoDelay.toLong()
            showPhoto.duration = 450L
            showPhoto.start()
        }
    }

    /**
     * Binds a section's holder when the adapter asks for it. The tab value decides which holder
     * subclass the holder is cast to, so the adapter must pair each tab with its matching holder
     * type or the cast fails. DIVIDER binds nothing, and any other unlisted tab throws.
     */
    override fun onTabClicked(holder: eu.davidea.viewholders.FlexibleViewHolder, tab: DescriptionAdapter.DescriptionTab) {
        when (tab.tab) {
            FurnitureDescTabs.ALBUM -> {
                // Reuse existing album adapter if possible
                val adapter = albumAdapter ?: PhotoRecyclerAdapter(this).apply {
                    albumAdapter = this
                    configureLayout()
                    this@FurnitureDescriptionFragment.registerRecyclerItem(RecyclerBuilder.create((holder as DescriptionAdapter.AlbumViewHolder).recyclerView, this, 0).addSpacer(resources.getDimensionPixelOffset(R.dimen.furniture_description_inside_padding)))
                    maxWidth = resources.getDimensionPixelOffset(R.dimen.furniture_description_image_height)
                    scaleType = PhotoStyle.CENTER_CROP
                    bitmapConfig = Bitmap.Config.ARGB_8888
                    // Set photos clickable
                    selectionVisible = false
                    // Tapping a photo asks the configuration controller to show the page at that
                    // photo's index. That index matches the IndexedUrl indexes built below.
                    listeners.add(EntryListener { _, index -> configurationController!!.showPage(index) })
                }
                // Set items
                val items = Lists.newArrayList<PhotoRecyclerAdapter.PhotoRecyclerItem>()
                val photos = configurationController!!.state.configuration.furniture().albumPhotos()
                // Each album photo becomes an item carrying its list index and the local cache
                // path for its URL; the third photo, for example, gets index 2.
                for (index in photos.indices) {
                    val photo = PhotoRecyclerAdapter.IndexedUrl(index, CacheFiles.cachePathForUrl(photos[index].url()))
                    items.add(adapter.PhotoRecyclerItem(photo))
                }
                adapter.setItems(items)
            }
            FurnitureDescTabs.COMMENTS -> {
                // Set favorites features
                val viewHolder = holder as DescriptionAdapter.ReviewsViewHolder
                val context = activity
                val state = configurationController!!.state
                // Removes the old rows first, so rebinding the same holder does not stack
                // duplicate comments.
                viewHolder.container.removeAllViews()
                // Set default
                if (state.comments.isEmpty()) {
                    viewHolder.title.setText(R.string.no_reviews)
                    viewHolder.container.visibility = View.GONE
                    viewHolder.moreButton.visibility = View.GONE
                } else {
                    viewHolder.title.setText(R.string.reviews)
                    viewHolder.container.visibility = View.VISIBLE
                    viewHolder.moreButton.visibility = View.VISIBLE
                    // Shows at most the first three comments. getOrNull skips indices that do not
                    // exist, so two comments give two rows and ten comments still give three.
                    for (i in 0..2) {
                        // Fill view
                        state.comments.getOrNull(i)?.apply {
                            val root: View = LayoutInflater.from(context).inflate(R.layout.item_comment, viewHolder.container, false)
                            (root.findViewById<View>(R.id.item_comment_ratingbar) as RatingBar).rating = rating().toFloat()
                            (root.findViewById<View>(R.id.item_comment_author) as TextView).text = author()
                            (root.findViewById<View>(R.id.item_comment_text) as TextView).text = text()
                            viewHolder.container.addView(root)
                        }
                    }
                }
            }
            FurnitureDescTabs.DETAILS -> {
                // Fill details of the item
                val detailsHolder = holder as DescriptionAdapter.DetailsViewHolder
                val controller = configurationController!!
                val configuration = controller.state.configuration
                val furniture = configuration.furniture()
                detailsHolder.name.text = furniture.name()
                // Set details information (price, description, reference)
                if (configuration.displayPrice()) {
                    detailsHolder.indicativePrice.visibility = View.VISIBLE
                    detailsHolder.price.visibility = View.VISIBLE
                    detailsHolder.price.text = configuration.prices().totalAsString()
                    if (configuration.prices().totalEcotax().toInt() > 0) {
                        detailsHolder.ecotax.visibility = View.VISIBLE
                        detailsHolder.ecotax.text = configuration.prices().totalEcotaxAsString()
                    } else {
                        detailsHolder.ecotax.visibility = View.GONE
                    }
                } else {
                    detailsHolder.indicativePrice.visibility = View.GONE
                    detailsHolder.price.visibility = View.GONE
                    detailsHolder.ecotax.visibility = View.GONE
                }
                // Setup "action row"
                val bookmarksEnabled = BookmarksHelper.bookmarksEnabled(views.context)
                val canBeDeleted = DataLayer.version().isCartEnabled()
                val canBeVisualized = furniture.isDisplayable()
                val canBeBought = furniture.hasUrl()
                // Counts how many of the four action flags are true, giving a value from 0 to 4.
                val availableActions = (if (bookmarksEnabled) 1 else 0) + (if (canBeDeleted) 1 else 0) + (if (canBeVisualized) 1 else 0) + if (canBeBought) 1 else 0
                val rowCount: Int
                // With at most three actions, the row holds 3 buttons. With four actions, tablets
                // and landscape screens fit them in one row of 4, while portrait phones use two
                // rows of 2.
                rowCount = if (availableActions > 3) {
                    if (views.isTablet || views.isLandscape) 4 else 2
                } else {
                    3
                }
                detailsHolder.buttonsContainer1.removeAllViews()
                detailsHolder.buttonsContainer2.removeAllViews()
                detailsHolder.buttonsContainer1.weightSum = rowCount.toFloat()
                // The second button row is shown only when the actions outnumber the row width,
                // for example four actions with a width of 2. It then gets the same weight sum, so
                // its buttons line up with the first row.
                if (availableActions <= rowCount) {
                    detailsHolder.buttonsContainer2.visibility = View.GONE
                } else {
                    detailsHolder.buttonsContainer2.visibility = View.VISIBLE
                    detailsHolder.buttonsContainer2.weightSum = rowCount.toFloat()
                }
                val inflater = LayoutInflater.from(views.context)
                // Positions are 1-based and assigned with ++position in a fixed order: bookmarks,
                // 3D, cart, web. Skipped actions leave no gaps, and getButtonContainer maps each
                // position to one of the two rows.
                var position = 0
                // Favorites
                if (bookmarksEnabled) {
                    val citation = DescriptionView.getButtonContainer(detailsHolder, rowCount, ++position)
                    val favoritesLabel = views.context.resources.getString(R.string.bookmarks)
                    val b = DescriptionView.OnFurnitureSelected(catalogController!!, furniture)
                    val favoritesButton = ButtonFactory.createButton(inflater, citation, favoritesLabel, R.drawable.ic_star_selector, b, true)
                    // The star shows the furniture's bookmark state at bind time. onDataChanged
                    // notifies this row again when bookmarks change.
                    favoritesButton.bookmarkButton!!.setBookmarked(BookmarksHelper.isBookmarked(furniture))
                    citation.addView(favoritesButton.root)
                }
                // See in 3D
                if (canBeVisualized && controller.canVisualize()) {
                    val citation = DescriptionView.getButtonContainer(detailsHolder, rowCount, ++position)
                    val visualizeLabel = views.context.resources.getString(R.string.see_in_3d)
                    val b = DescriptionView.OnFurnitureSelectedSilently(catalogController!!, furniture)
                    val visualizeButton = ButtonFactory.createButton(inflater, citation, visualizeLabel, R.drawable.ic_visualization, b)
                    citation.addView(visualizeButton.root)
                }
                // Add to cart
                if (canBeDeleted) {
                    val citation = DescriptionView.getButtonContainer(detailsHolder, rowCount, ++position)
                    val deleteLabel = views.context.resources.getString(R.string.cart_add_button)
                    val b = DescriptionView.OnFurnitureDeselected(catalogController!!, furniture)
                    val deleteButton = ButtonFactory.createButton(inflater, citation, deleteLabel, R.drawable.ic_cart, b)
                    citation.addView(deleteButton.root)
                }
                // Web
                if (canBeBought) {
                    val citation = DescriptionView.getButtonContainer(detailsHolder, rowCount, ++position)
                    val seeOnWebLabel = views.context.resources.getString(R.string.see_on_web)
                    val b = DescriptionView.OnFurnitureRemoved(catalogController!!, furniture)
                    val buyButton = ButtonFactory.createButton(inflater, citation, seeOnWebLabel, R.drawable.ic_web, b)
                    val image: TalrerelImageView = buyButton.imageView!!
                    // After creation, the web button's icon is restyled as THEMABLE_NEUTRAL with
                    // the default shape.
                    ViewUtils.applyStyle(image, Tintable.ButtonStyle.THEMABLE_NEUTRAL, Tintable.ButtonShape.DEFAULT)
                    citation.addView(buyButton.root)
                }
            }
            FurnitureDescTabs.DETAILS_MORE -> {
                // Fill more info
                val moreInfoViewHolder = holder as DescriptionAdapter.MoreInfoViewHolder
                val context = activity!!
                val controller = configurationController!!
                val views = views
                var i: Int

                // Recycle children
                val firstContainer = moreInfoViewHolder.firstContainer
                // Returns the child rows of both containers to the shared pool, last child first,
                // before the containers are emptied, so views.pool.obtain below can reuse them.
                i = firstContainer.childCount - 1
                while (i >= 0) {
                    views.pool.recycle(moreInfoViewHolder.firstContainer.getChildAt(i))
                    --i
                }
                moreInfoViewHolder.firstContainer.removeAllViews()
                val secondContainer = moreInfoViewHolder.secondContainer
                i = secondContainer.childCount - 1
                while (i >= 0) {
                    views.pool.recycle(moreInfoViewHolder.secondContainer.getChildAt(i))
                    --i
                }
                moreInfoViewHolder.secondContainer.removeAllViews()
                val furniture = controller.state.configuration.furniture()
                // The symbols font is optional. An IOException while resolving the cached font
                // file leaves it absent, and the symbol and icon rows then get a null font.
                val symbolsFont: Optional<File> = try {
                    val symbolsTypefaceUrl = furniture.catalog().symbolsFontUrl()
                    CacheFiles.cacheFileForUrl(symbolsTypefaceUrl)
                } catch (ignored: IOException) {
                    Optional.absent()
                }

                // Count rows
                val maxRows = Math.ceil(furniture.detailsCount() / 2.0).toInt()
                // maxRows is half the detail count rounded up: 7 details give ceil(3.5) = 4.
                // getMoreInfoContainer uses it, together with the 1-based currentIndex and the
                // orientation, to pick the container for each row.
                var currentIndex: Int
                currentIndex = 1

                // Add rows
                if (furniture.reference().isNotEmpty()) {
                    // Add reference
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.reference)
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_reference, furniture.reference(), false)
                }
                // Each optional fact takes the next index only when present, so the rows stay
                // contiguous in this fixed order: reference, X, Z, Y, diameter, volume, weight,
                // max load, symbols, size, colors, materials, parcel count, then the dynamic
                // fields.
                if (furniture.hasX()) {
                    // Add X
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    // Dimension titles use the catalog's own axis names with " :" appended; a
                    // catalog that names X "Width" shows "Width :".
                    val detailTitle = furniture.catalog().xDimensionName() + " :"
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_dimen_x, furniture.getXAsString(true), true)
                }
                if (furniture.hasZ()) {
                    // Add Z
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = furniture.catalog().zDimensionName() + " :"
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_dimen_z, furniture.getZAsString(true), true)
                }
                if (furniture.hasY()) {
                    // Add Y
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = furniture.catalog().yDimensionName() + " :"
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_dimen_y, furniture.getYAsString(true), true)
                }
                if (furniture.hasDiameter()) {
                    // Add diameter
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.diameter_colon)
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_diameter, furniture.diameterAsString(true), true)
                }
                if (furniture.hasVolume()) {
                    // Add volume
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.volume_colon)
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_volume, furniture.volumeAsString(true), true)
                }
                if (furniture.hasWeight()) {
                    // Add weight
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.weight_colon)
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_weight, furniture.weightAsStringWithUnit(), true)
                }
                if (furniture.hasMaxLoad()) {
                    // Add max load
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.max_load_colon)
                    views.addMoreInfo(citation, detailTitle, R.drawable.ic_max_load, furniture.maxLoadAsString(true), true)
                }
                if (furniture.hasSymbols()) {
                    // Add symbols
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.symbols_colon)
                    val detailValue = furniture.symbols()
                    // Symbols use a pooled SYMBOLS row instead of addMoreInfo, so the value text
                    // can take the catalog's symbols font.
                    val child = views.pool.obtain(citation, DescriptionView.MoreInfoViewPool.MoreInfoType.SYMBOLS)
                    child.label.text = detailTitle
                    child.value.text = detailValue.orNull()
                    child.value.setFont(symbolsFont.orNull())
                    citation.addView(child.itemView)
                }
                if (furniture.hasSize()) {
                    // Add size
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.size_colon)
                    views.addMoreInfo(citation, detailTitle, furniture.size(), false)
                }
                if (furniture.hasColors()) {
                    // Add colors
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.colors_colon)
                    views.addMoreInfo(citation, detailTitle, furniture.colors(), false)
                }
                if (furniture.hasMaterials()) {
                    // Add materials
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.materials_colon)
                    views.addMoreInfo(citation, detailTitle, furniture.materials(), false)
                }
                if (furniture.hasParcelCount()) {
                    // Add multiple parcels information
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = context.getString(R.string.parcel_count_colon)
                    // The parcel count is converted to text and wrapped in a present Optional
                    // before it is passed to addMoreInfo.
                    val detailValue = Optional.of(furniture.parcelCount().toString())
                    views.addMoreInfo(citation, detailTitle, detailValue, true)
                }

                // Add dynamic rows
                val dynamicFields: List<FurnitureDynamicField> = furniture.dynamicFields()
                // Sorts the dynamic fields by their natural ordering before they are added after
                // the fixed rows.
                java.util.Collections.sort(dynamicFields)
                for (datasheetItem in furniture.dynamicFields()) {
                    // Add dynamic field
                    val citation = DescriptionView.getMoreInfoContainer(moreInfoViewHolder, views.isLandscape, maxRows, currentIndex++)
                    val detailTitle = datasheetItem.name()
                    val detailIcon = datasheetItem.icon()
                    val detailValue = datasheetItem.valueAsString()
                    val detailIconTypeface = datasheetItem.isNumeric
                    val child = views.pool.obtain(citation, DescriptionView.MoreInfoViewPool.MoreInfoType.TEXT_ICON)
                    // A present icon is drawn as text in the symbols font. Without an icon, the
                    // icon view is hidden so a recycled row does not keep the icon from its
                    // previous use.
                    if (detailIcon.isPresent) {
                        child.icon!!.setFont(symbolsFont.orNull())
                        child.icon!!.text = detailIcon.get()
                        child.icon!!.visibility = View.VISIBLE
                    } else {
                        child.icon!!.visibility = View.GONE
                    }
                    child.label.text = detailTitle
                    // isNumeric selects the value's font style through setFontStyle.
                    DescriptionView.setFontStyle(child.value, detailIconTypeface)
                    child.value.text = detailValue
                    citation.addView(child.itemView)
                }

                // Add second container
                if (views.isLandscape) {
                    moreInfoViewHolder.secondContainer.visibility = View.VISIBLE
                    moreInfoViewHolder.middle.visibility = View.VISIBLE
                } else {
                    moreInfoViewHolder.secondContainer.visibility = View.GONE
                    moreInfoViewHolder.middle.visibility = View.GONE
                }
            }
            FurnitureDescTabs.FULL_DESC -> {
                // Fill description
                val descriptionViewHolder = holder as DescriptionAdapter.FullDescViewHolder
                val controller = configurationController!!
                val furniture = controller.state.configuration.furniture()
                if (furniture.hasCollection()) {
                    val collection: FCollection = furniture.collection().get()
                    val collectionName = collection.name()
                    // For a non-empty collection name, builds "<b>label :</b> name". The label is
                    // the catalog's collection item name, then its search name, then the generic
                    // collection string. A label "Range" and a collection "Oslo" give "<b>Range
                    // :</b> Oslo".
                    if (collectionName.isNotEmpty()) {
                        val builder = StringBuilder(40)
                        builder.append("<b>")
                        var collectionLabel = ""
                        // A null catalog skips both catalog lookups and leaves the label empty,
                        // which selects the generic string below.
                        if (furniture.catalog() != null) {
                            collectionLabel = furniture.catalog().searchConfiguration().collectionItem.name()
                            if (collectionLabel.isEmpty()) {
                                collectionLabel = furniture.catalog().searchConfiguration().collectionItem.searchName(false)
                            }
                        }
                        // Fall back on the generic label when the catalog gives none
                        if (collectionLabel.isEmpty()) {
                            builder.append(descriptionViewHolder.collectionName.resources.getString(R.string.collection))
                        } else {
                            builder.append(collectionLabel)
                        }
                        descriptionViewHolder.collectionName.text = builder
                                .append(" :</b> ")
                                .append(collection.name())
                                .toString()
                        descriptionViewHolder.collectionName.visibility = View.VISIBLE
                    } else {
                        descriptionViewHolder.collectionName.visibility = View.GONE
                    }
                    // The technical information and the description are each shown only when
                    // present and hidden otherwise, so a recycled holder never keeps text from
                    // another furniture.
                    if (collection.technicalInformation().isPresent) {
                        descriptionViewHolder.collectionDescription.text = collection.technicalInformation().get()
                        descriptionViewHolder.collectionDescription.visibility = View.VISIBLE
                    } else {
                        descriptionViewHolder.collectionDescription.visibility = View.GONE
                    }
                } else {
                    descriptionViewHolder.collectionName.visibility = View.GONE
                    descriptionViewHolder.collectionDescription.visibility = View.GONE
                }
                if (furniture.description().isPresent) {
                    descriptionViewHolder.description.text = furniture.description().get()
                    descriptionViewHolder.description.visibility = View.VISIBLE
                } else {
                    descriptionViewHolder.description.visibility = View.GONE
                }
            }
            FurnitureDescTabs.DIVIDER -> {
            }
            else -> throw IllegalArgumentException("Unsupported view type : " + tab.tab)
        }
    }

    /**
     * Forwards the adapter's request to open the reviews to the configuration controller.
     */
    override fun onCommentsShown() {
        configurationController!!.openComments()
    }

    /**
     * Calls onDataChanged with no destinations, so rows are refreshed only if containsDestination
     * reports BOOKMARKS for an empty list.
     */
    override fun showDetails() {
        onDataChanged()
    }

    /**
     * Opens the reviews pop-up, but only from HIDDEN. It puts a ReviewFullFragment into
     * fragment_description_container under the tag that hideSummary looks up. The state becomes
     * COMMENTS even when the views are detached and no fragment was added; hideSummary copes with
     * that because it checks the tag lookup for null.
     */
    override fun showSummary() {
        when (popUpState) {
            PopUpState.HIDDEN -> {
                // Attach fragment
                if (views.attached) {
                    val transaction = childFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.zoom_in_add, R.anim.zoom_out_remove)
                    // Create View
                    val popUp = ReviewFullFragment()
                    val bundle = Bundle()
                    // The opening mode follows the same drawer test as newInstance, and the same
                    // controller type is passed on.
                    putFragmentArguments(bundle, if (targetedController!!.isInDrawer()) BaseFragment.OpeningMode.DRAWER else BaseFragment.OpeningMode.NORMAL, targetedController)
                    popUp.arguments = bundle
                    // replace removes any fragment already in the container, so the review and
                    // album pop-ups are never stacked there.
                    transaction.replace(R.id.fragment_description_container, popUp, REVIEW_POP_UP_TAG).commit()
                }
                // Update state
                popUpState = PopUpState.COMMENTS
            }
            else -> {
            }
        }
    }

    /**
     * Closes the reviews pop-up only when the state is COMMENTS; other states are left untouched.
     * Detached views or a missing tagged fragment skip the removal, but the state still returns to
     * HIDDEN.
     */
    override fun hideSummary() {
        when (popUpState) {
            PopUpState.COMMENTS -> {
                // Destroy fragment
                if (views.attached) {
                    val manager = childFragmentManager
                    val toRemove = manager.findFragmentByTag(REVIEW_POP_UP_TAG)
                    if (toRemove != null) {
                        manager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.zoom_in_add, R.anim.zoom_out_remove)
                                .remove(toRemove)
                                .commit()
                    }
                }
                // Update state
                popUpState = PopUpState.HIDDEN
            }
            else -> {
            }
        }
    }

    /**
     * Same flow as showSummary, for the album: it acts only from HIDDEN, adds an AlbumFullFragment
     * with fade animations, passes initialPosition under INITIAL_POSITION_KEY and moves the state
     * to ALBUM.
     */
    override fun showCount(initialPosition: Int) {
        when (popUpState) {
            PopUpState.HIDDEN -> {
                // Attach fragment
                if (views.attached) {
                    val transaction = childFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    // Create View
                    val popUp = AlbumFullFragment()
                    val bundle = Bundle()
                    putFragmentArguments(bundle, if (targetedController!!.isInDrawer()) BaseFragment.OpeningMode.DRAWER else BaseFragment.OpeningMode.NORMAL, targetedController)
                    bundle.putInt(INITIAL_POSITION_KEY, initialPosition)
                    popUp.arguments = bundle
                    transaction.replace(R.id.fragment_description_container, popUp, ALBUM_POP_UP_TAG).commit()
                }
                // Update state
                popUpState = PopUpState.ALBUM
            }
            else -> {
            }
        }
    }

    /**
     * Mirror of hideSummary for the album: it acts only in ALBUM, removes the tagged fragment when
     * found and always returns the state to HIDDEN.
     */
    override fun hideCount() {
        when (popUpState) {
            PopUpState.ALBUM -> {
                // Destroy fragment
                if (views.attached) {
                    val manager = childFragmentManager
                    val toRemove = manager.findFragmentByTag(ALBUM_POP_UP_TAG)
                    if (toRemove != null) {
                        manager
                                .beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .remove(toRemove)
                                .commit()
                    }
                }
                // Update state
                popUpState = PopUpState.HIDDEN
            }
            else -> {
            }
        }
    }

    /**
     * While a pop-up is open, asks the configuration controller to hide it and returns true to
     * consume the back press. With no pop-up it returns false. Only hideSummary and hideCount
     * change the state itself.
     */
    override fun onBackPressed(): Boolean = when (popUpState) {
        // Hide comments
        PopUpState.COMMENTS -> {
            configurationController!!.hideComments()
            true
        }
        // Hide album
        PopUpState.ALBUM -> {
            configurationController!!.hideAlbum()
            true
        }
        // Not handled
        else -> false
    }

    /**
     * The base flag is always false here; dismiss() schedules navigation help directly.
     */
    override fun shouldShowNavigationHelp(): Boolean = false

    /**
     * The tags and bundle keys are plain strings. Each tutorial id is used both as the Preferences
     * key checked in showNavigationHelp and as the id matched in showShowcase.
     */
    companion object {
        /**
         * Photo loading options.
         */
        private val imageOptions = createRequestOptions(PhotoStyle.FIT_CENTER).sizeMultiplier(ResourceUtils.memoryScale)

        /**
         * View tag for finding back pop up.
         */
        private val REVIEW_POP_UP_TAG = "FurnitureReviewFragmentTag"

        /**
         * View tag for finding back pop up.
         */
        private val ALBUM_POP_UP_TAG = "FurnitureAlbumFragmentTag"

        /**
         * Tag to store internal state.
         */
        private val MAIN_POP_UP_STATE_KEY = "FurnitureDescriptionFragmentPopUpState"

        /**
         * Tutorial id when the furniture can be visualized.
         */
        private val FURNITURE_SCREEN_VISUALIZE_TUTORIAL_ID = "FURNITURE_SCREEN_VISUALIZE_ID"

        /**
         * Tutorial id when the furniture cannot be visualized.
         */
        private val FURNITURE_SCREEN_NOVISUALIZE_TUTORIAL_ID = "FURNITURE_SCREEN_NOVISUALIZE_ID"

        /**
         * Key to get/set the furniture to describe
         */
        val DATASHEET_CATALOG_ITEM_KEY = "DATASHEET_CATALOG_ITEM_KEY"

        /**
         * Key to pass the initial album position.
         */
        val INITIAL_POSITION_KEY = "INITIAL_POSITION_KEY"

        /**
         * Create a fragment to show a details about a furniture
         *
         * @param item The selected furniture selected
         *
         * @return The new fragment created.
         */
        @JvmStatic
        fun newInstance(item: NavigationRequest, controllerType: ActivityType.ControllerType): FurnitureDescriptionFragment {
            // Stores the opening mode (drawer or normal, from the controller type), the controller
            // type and the request in the arguments. onAttach reads the request back under
            // DATASHEET_CATALOG_ITEM_KEY and requires it to be there.
            val fragment = FurnitureDescriptionFragment()
            val bundle = Bundle()
            BaseFragment.putFragmentArguments(bundle, if (controllerType.isInDrawer()) BaseFragment.OpeningMode.DRAWER else BaseFragment.OpeningMode.NORMAL, controllerType)
            bundle.putSerializable(DATASHEET_CATALOG_ITEM_KEY, item)
            fragment.arguments = bundle
            return fragment
        }
    }
}
