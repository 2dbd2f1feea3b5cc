/*
 * Shows catalog entries (furniture, predefined projects and server captures) plus footer text and
 * link rows in a RecyclerView. Each row is a CategoryChildItem wrapping a Content value, and it
 * picks its layout, builds its view holder and binds its data by the Content type and the child's
 * ChildType. The adapter turns taps, selection checks and button-bar clicks into calls on every
 * registered CategoryChildListener. Three options are fixed at construction and read on every
 * create and bind: extended (a details panel with dimensions and symbol glyphs), showButtonBar and
 * compact. Per-item display data is computed on the first bind and cached until the adapter
 * reports that position invalidated, and symbol TextViews are pooled across rows while the adapter
 * is attached.
 */
package com.talrerel.osmose.android.adapters

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.exceptions.ConfigException
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.BookmarksHelper
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.applyPhotoStyle
import com.talrerel.osmose.android.util.recycler.SelectableAdapter
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem
import com.talrerel.osmose.android.util.createRequestOptions
import com.talrerel.osmose.android.util.views.BookmarkImageView
import com.talrerel.osmose.android.util.views.TalrerelButton
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.TalrerelTextView
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.base.ReportListener
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.function.Consumer
import com.talrerel.osmose.core.model.enums.category_child.ChildType
import com.talrerel.osmose.core.model.objects.runtime.price.FurniturePrices
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.CategoryChild
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.PredefinedProject
import com.talrerel.osmose.core.model.objects.server.ServerCapture
import com.talrerel.osmose.core.util.PhotoStyle
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.viewholders.FlexibleViewHolder
import java.io.File
import java.io.IOException
import java.io.Serializable

/**
 * Derives the layout options and the symbol font from the catalog once, in init. A null catalog
 * gives a non-extended adapter with no symbol font. Errors are sent to errorHandler instead of
 * being thrown.
 */
class CategoryChildAdapter(
    context: BaseFragment,
    private val errorHandler: ReportListener,
    catalog: Catalog?,
    private val mPhotoStyle: PhotoStyle,
    private val compact: Boolean
) : SelectableAdapter<RecyclerItem<*, *>>(context) {

    /**
     * Shared pool of symbol TextViews for every row. Its context is valid only between
     * onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private val viewPool = RecycledViews()
    /**
     * Being a set, adding the same listener twice still notifies it once per event. HashSet gives
     * no defined iteration order, so listeners should not depend on the order of notification.
     */
    private val listeners = HashSet<CategoryChildListener>()
    /**
     * Typeface file for the symbol glyphs. It is absent when there is no catalog or the cache
     * lookup fails, and then inflated symbol views keep their layout font.
     */
    private var font: Optional<File> = Optional.absent()
    /**
     * The button bar is never shown in compact mode, whatever the resource flag says.
     */
    private val showButtonBar = context.resources.getBoolean(R.bool.enable_categorychild_button_bar) && !compact
    /**
     * Shared by all items and filled lazily by CategoryChildItem.getInflater from the first view
     * that asks.
     */
    private var internalInflater: LayoutInflater? = null
    /**
     * True only when the screen qualifies (see init) and the catalog enables extended cells. It
     * decides whether details panels are added, bound and looked up.
     */
    val extended: Boolean
    /**
     * First letter, upper-cased, of the catalog's X dimension name. It is shown as the X label in
     * extended cells and set once per view holder.
     */
    private val xInitial: String
    private val yInitial: String
    private val zInitial: String


    init {
        // A tablet always qualifies. Other devices qualify only when not compact and in landscape,
        // e.g. a phone in landscape with compact=false gives true, and the same phone with
        // compact=true gives false.
        val orientation = context.tablet ||
                !compact && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        this.font = if (catalog != null) {
            try {
                // An IOException while resolving the cached font is reported silently and leaves
                // the font absent, so construction goes on without symbol styling.
                CacheFiles.cacheFileForUrl(catalog.symbolsFontUrl())
            } catch (e: IOException) {
                errorHandler.onReport(ErrorReport.silent(e).report)
                Optional.absent()
            }
        } else {
            Optional.absent()
        }
        // The catalog null check here is what makes the later catalog!! safe inside the extended
        // branch.
        this.extended = orientation && catalog != null && catalog.extendedCells()
        if (this.extended) {
            val xText = catalog!!.xDimensionName()
            // The dimension names must be non-empty when extended, because substring(0, 1) throws
            // on an empty string. For example, a name "width" gives "W".
            xInitial = xText.substring(0, 1).toUpperCase()
            val yText = catalog.yDimensionName()
            yInitial = yText.substring(0, 1).toUpperCase()
            val zText = catalog.zDimensionName()
            zInitial = zText.substring(0, 1).toUpperCase()
        } else {
            // The three initials are only read through labels that exist in extended cells, so
            // outside extended mode they share one placeholder value.
            xInitial = ""
            yInitial = xInitial
            zInitial = yInitial
        }
    }

    /**
     * Answers the selection framework, and in some modes it also acts on the tap. When mode equals
     * 2 it asks listeners whether furniture may be selected. Otherwise, for items that can show
     * details, it fires the tap handlers and returns false. For the rest it only lets the
     * listeners see the furniture and again returns false. Footer rows are never selectable.
     */
    override fun isSelectable(item: RecyclerItem<*, *>, position: Int): Boolean {
        val categoryChildItem = item as CategoryChildItem
        val content = categoryChildItem.content() as Content
        val child = content.child
        return if (content.type == ContentType.CATEGORY_CHILD) {
            // Projects and server captures can never be selected in this mode.
            if (mode == 2) {
                when (child!!.type()) {
                    ChildType.FURNITURE -> {
                        // Selectable as soon as one listener accepts it; later listeners are not asked
                        var selectable = false
                        for (listener in listeners) {
                            selectable = selectable || listener.canSelectFurniture(categoryChildItem, child as Furniture)
                        }
                        selectable
                    }
                    ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> false
                    else -> throw IllegalArgumentException("Unknown child category type")
                }
            } else if (categoryChildItem.canShowDetails()) {
                when (child!!.type()) {
                    ChildType.FURNITURE -> {
                        onFurnitureTapped(categoryChildItem, child as Furniture)
                        false
                    }
                    ChildType.PREDEFINED_PROJECT -> {
                        onProjectTapped(categoryChildItem, child as PredefinedProject)
                        false
                    }
                    ChildType.SERVER_CAPTURE -> {
                        onCaptureTapped(categoryChildItem, child as ServerCapture)
                        false
                    }
                    else -> throw IllegalArgumentException("Unknown child category type")
                }
            } else {
                // Furniture whose details are not shown on tap (a non-compact cell with a
                // datasheet) falls through to here.
                when (child!!.type()) {
                    ChildType.FURNITURE -> {
                        // Every listener is asked, because there is no short-circuit here, but the
                        // answers are discarded and the item never becomes selected.
                        for (listener in listeners) {
                            listener.canSelectFurniture(categoryChildItem, child as Furniture)
                        }
                        false
                    }
                    ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> false
                    else -> throw IllegalArgumentException("Unknown child category type")
                }
            }
        } else {
            false
        }
    }

    /**
     * Only furniture that is not a room sends onFurnitureDetails. Project, capture and footer
     * clicks do nothing here, because projects and captures are handled in isSelectable.
     */
    override fun onItemClicked(item: RecyclerItem<*, *>, position: Int) {
        val categoryChildItem = item as CategoryChildItem
        val content = categoryChildItem.content() as Content
        if (content.type == ContentType.CATEGORY_CHILD) {
            val child = content.child
            when (child!!.type()) {
                ChildType.FURNITURE -> {
                    val furniture = child as Furniture
                    if (!furniture.isRoom()) {
                        for (listener in listeners) {
                            listener.onFurnitureDetails(categoryChildItem, furniture)
                        }
                    }
                }
                ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> {
                }
                else -> throw IllegalArgumentException("Unknown child category type")
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The pool context must be set before super runs, since binding may inflate symbol views
        // from viewPool.context.
        viewPool.context = recyclerView.context
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the context and the pooled views drops references to views of the old
        // RecyclerView, so nothing built for it is reused after a new attach.
        viewPool.context = null
        viewPool.pooledViews.clear()
    }

    fun createItem(child: CategoryChild): CategoryChildItem {
        return CategoryChildItem(child)
    }

    /**
     * Builds a content-less placeholder item. Methods that cast content() to Content assume a real
     * Content, so they are not meant for this item.
     */
    fun createPlaceholderItem(sizeOnScreen: Int): CategoryChildItem {
        return CategoryChildItem(false, sizeOnScreen)
    }

    fun addListener(listener: CategoryChildListener) {
        listeners.add(listener)
    }

    /**
     * Three outcomes. A room that is not displayable shows a user-facing error with logging
     * disabled. Any displayable furniture is passed to onFurnitureShown. Non-room, non-displayable
     * furniture is silently ignored.
     */
    private fun onFurnitureTapped(item: CategoryChildItem, furniture: Furniture) {
        if (furniture.isRoom() && !furniture.isDisplayable()) {
            errorHandler.onReport(
                ErrorReport.displayed(ConfigException(getContext().getString(R.string.error_room_opening)))
                    .disableLogging().report
            )
        } else if (furniture.isDisplayable()) {
            for (listener in listeners) {
                listener.onFurnitureShown(item, furniture)
            }
        }
    }

    private fun onProjectTapped(item: CategoryChildItem, predefinedProject: PredefinedProject) {
        for (listener in listeners) {
            listener.onProjectSelected(item, predefinedProject)
        }
    }

    private fun onCaptureTapped(item: CategoryChildItem, serverCapture: ServerCapture) {
        for (listener in listeners) {
            listener.onCaptureSelected(item, serverCapture)
        }
    }

    /**
     * Handler behind the bookmark button. Rooms are skipped, which matches the bind logic that
     * hides the bookmark for rooms.
     */
    private fun onFurnitureDisplayed(item: CategoryChildItem, furniture: Furniture, position: Int) {
        if (!furniture.isRoom()) {
            for (listener in listeners) {
                listener.onFurnitureBookmarked(item, furniture)
            }
        }
    }

    private fun onFurnitureCart(item: CategoryChildItem, furniture: Furniture) {
        for (listener in listeners) {
            listener.onFurnitureCartAdded(item, furniture)
        }
    }

    /**
     * The visualize button takes the same path as a tap, so room and displayability checks apply
     * to it as well.
     */
    private fun onFurnitureVisualize(item: CategoryChildItem, furniture: Furniture, position: Int) {
        onFurnitureTapped(item, furniture)
    }

    private fun onFurnitureWeb(item: CategoryChildItem, furniture: Furniture) {
        for (listener in listeners) {
            listener.onFurnitureWebOpened(item, furniture)
        }
    }

    /**
     * Holds detached symbol TextViews so that rebinding a row reuses them instead of inflating new
     * ones.
     */
    class RecycledViews {
        var context: Context? = null
        val pooledViews: ArrayList<TextView> = Lists.newArrayListWithCapacity(10)

        /**
         * Every child of parent must be a TextView, or the cast throws. Children are pulled from
         * last to first and then detached in one step, so the pool receives all of them in reverse
         * order.
         */
        fun recycleChildren(parent: ViewGroup) {
            var i = parent.childCount - 1
            while (i >= 0) {
                pooledViews.add(parent.getChildAt(i) as TextView)
                i--
            }
            parent.removeAllViews()
        }
    }

    /**
     * Display values computed once from a Furniture on the first bind and reused on later binds of
     * the same item until its position is invalidated.
     */
    private class ItemState {
        var bookmarked: Boolean = false
        var photoLoader: Consumer<TalrerelImageView>? = null
        var priceText: Optional<String> = Optional.absent()
        /**
         * Set only for extended, non-room furniture. The bind path reads it only under that same
         * condition, because rooms return before the details panel is filled.
         */
        lateinit  var symbols: List<String>
        var xValue: String? = null
        var yValue: String? = null
        var zValue: String? = null
        var maxLoadValue: String? = null
        var maxLoadTitle: String? = null
        var description: Optional<String> = Optional.absent()
        var mainPhoto: Optional<String> = Optional.absent()
    }

    /**
     * Lazily built photo loader for project and capture rows, kept like ItemState until
     * invalidation.
     */
    private class PhotoHolder {
        internal var photoLoader: Consumer<TalrerelImageView>? = null
    }

    /**
     * Declaration order is significant: compareTo sorts by ordinal, so category children come
     * before footer links, which come before footer text.
     */
    enum class ContentType {
        CATEGORY_CHILD,
        FOOTER_LINK,
        FOOTER_TEXT
    }

    /**
     * Exactly one constructor applies per row type. It decides which of child, text, buttonText
     * and link are non-null, and the rest of the adapter reads them with !! according to type.
     */
    inner class Content : Serializable, Comparable<Content> {
        val type: ContentType
        val child: CategoryChild?
        val text: String?
        val buttonText: String?
        val link: String?

        constructor(text: String) {
            this.type = ContentType.FOOTER_TEXT
            this.text = text
            this.buttonText = null
            this.link = null
            this.child = null
        }

        constructor(text: String, buttonText: String, link: String) {
            this.type = ContentType.FOOTER_LINK
            this.text = text
            this.buttonText = buttonText
            this.link = link
            this.child = null
        }

        constructor(child: CategoryChild) {
            this.type = ContentType.CATEGORY_CHILD
            this.text = null
            this.buttonText = null
            this.link = null
            this.child = child
        }

        /**
         * Orders first by content type and then within a type. Children use the CategoryChild
         * ordering, and footers compare their text. Both footer types must carry non-null text,
         * which their constructors guarantee.
         */
        override fun compareTo(other: Content): Int {
            var result = type.ordinal.compareTo(other.type.ordinal)
            if (result == 0) {
                when (type) {
                    ContentType.CATEGORY_CHILD -> result = this.child!!.compareTo(other.child)
                    ContentType.FOOTER_LINK, ContentType.FOOTER_TEXT -> result = this.text!!.compareTo(other.text!!)
                }
            }
            return result
        }
    }

    /**
     * One adapter row. It caches its own display state across binds and builds a view holder that
     * matches its content type and child type.
     */
    inner class CategoryChildItem : SpecialItem<Content, FlexibleViewHolder> {
        private var itemState: ItemState? = null
        private var photoHolder: PhotoHolder? = null

        /**
         * Placeholder constructor. It passes the expanded flag and on-screen size straight to
         * SpecialItem and sets no Content.
         */
        constructor(expanded: Boolean, sizeOnScreen: Int) : super(expanded, sizeOnScreen)

        constructor(text: String) : super(Content(text))

        constructor(text: String, buttonText: String, link: String) : super(Content(text, buttonText, link))

        constructor(child: CategoryChild) : super(Content(child))

        /**
         * Furniture gets its own base layout. Projects and captures share a basic layout, and each
         * footer type has its own.
         */
        override fun getLayoutResInternal(): Int {
            val content = content() as Content
            return when (content.type) {
                ContentType.FOOTER_LINK -> R.layout.utils_list_footer_button
                ContentType.FOOTER_TEXT -> R.layout.utils_list_footer_text
                ContentType.CATEGORY_CHILD -> {
                    val child = content.child
                    when (child!!.type()) {
                        ChildType.FURNITURE -> R.layout.item_furniture_base
                        ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> R.layout.item_categorychild_basic
                        else -> throw IllegalArgumentException("Unsupported child type : " + child.type())
                    }
                }
            }
        }

        /**
         * The adapter-wide inflater is created from the first view's context and then reused by
         * every item, even when a later view has a different context.
         */
        private fun getInflater(view: View): LayoutInflater? {
            if (internalInflater == null) {
                internalInflater = LayoutInflater.from(view.context)
            }
            return internalInflater
        }

        /**
         * Compact cells always show details on tap. A non-compact furniture cell shows them only
         * when it has no datasheet. For example, compact=false with a datasheet gives false, and
         * the item is then routed through listener checks instead of tap handlers. Projects and
         * captures always qualify. Must be called only on category-child items, because
         * content.child is forced non-null.
         */
        fun canShowDetails(): Boolean {
            val content = content() as Content
            when (content.child!!.type()) {
                ChildType.FURNITURE -> return compact || !(content.child as Furniture).hasDatasheet()
                ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> return true
                else -> throw IllegalArgumentException("Unknown child category type")
            }
        }

        override fun createEmptyViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder {
            return ItemViewHolder(itemView, adapter)
        }

        /**
         * Fills a recycled holder for this row. Cached state is rebuilt only after invalidation,
         * furniture rows show or hide their optional parts according to showButtonBar and
         * extended, and footer rows just set text and a click target.
         */
        override fun bindViewHolderInternal(adapter: FlexibleAdapter<*>, holder: FlexibleViewHolder, position: Int, payloads: List<*>) {
            val viewHolder = holder as ItemViewHolder
            // Content is read from the adapter item at position rather than from this item, so the
            // two are expected to be the same row.
            val content = (this@CategoryChildAdapter.getItem(position) as CategoryChildItem).content() as Content
            val context = viewHolder.itemView.context
            // An invalidated position drops both caches, so the next steps recompute prices,
            // photos and details from the current model.
            if (this@CategoryChildAdapter.isInvalidated(position)) {
                this.itemState = null
                this.photoHolder = null
            }
            when (content.type) {
                ContentType.CATEGORY_CHILD -> {
                    val child = content.child
                    when (child!!.type()) {
                        ChildType.FURNITURE -> {
                            val furniture = child as Furniture
                            if (this.itemState == null) {
                                this.itemState = ItemState().also {
                                    // A displayed price gets a trailing asterisk, e.g. a formatted
                                    // price "120" shows as "120*". Otherwise the price is absent,
                                    // and both price views are hidden further down.
                                    it.priceText = if (furniture.displayPrice()) {
                                        Optional.of(FurniturePrices.priceAsString(furniture) + "*")
                                    } else {
                                        Optional.absent()
                                    }
                                    it.mainPhoto = furniture.mainPhoto()
                                    // The loader reads itemState when it runs, not when it is
                                    // created. It must be invoked only while itemState is non-null
                                    // and mainPhoto is present, which the check below ensures.
                                    it.photoLoader = Consumer { source: TalrerelImageView ->
                                        val glide = this@CategoryChildAdapter.getRequestManager(source.context)
                                            .load(this.itemState!!.mainPhoto.get())
                                            .apply(GLIDE_OPTIONS[this@CategoryChildAdapter.mPhotoStyle]!!)
                                        source.set(glide.applyPhotoStyle(source, this@CategoryChildAdapter.mPhotoStyle))
                                    }
                                    if (showButtonBar) {
                                        it.bookmarked = BookmarksHelper.isBookmarked(furniture)
                                    }
                                    // Rooms and non-extended cells leave the detail values unset.
                                    // Those cells never reach the code that reads them.
                                    if (extended && !furniture.isRoom()) {
                                        it.symbols = furniture.symbolsAsList()
                                        it.xValue = if (furniture.hasX()) furniture.getXAsString(false) else "-"
                                        it.yValue = if (furniture.hasY()) furniture.getYAsString(false) else "-"
                                        it.zValue = if (furniture.hasZ()) furniture.getZAsString(false) else "-"
                                        it.maxLoadValue =
                                            if (furniture.hasMaxLoad()) furniture.maxLoadAsString(false) else "-"
                                        it.maxLoadTitle = furniture.maxLoadShortTitleAsString()
                                        it.description = furniture.shortDescription()
                                    }
                                }
                            }
                            // With a photo, any placeholder background is cleared before Glide
                            // loads into the view. Without one, a background color and the
                            // no-photo drawable are set directly.
                            if (this.itemState!!.mainPhoto.isPresent) {
                                ViewUtils.clearBackground(viewHolder.thumbnail)
                                this.itemState!!.photoLoader!!.accept(viewHolder.thumbnail)
                            } else {
                                viewHolder.thumbnail.setBackgroundColor(
                                    ResourceUtils.getColorCompat(
                                        context,
                                        R.color.background
                                    )
                                )
                                viewHolder.thumbnail.setImageResource(R.drawable.placeholder_no_photo)
                            }
                            viewHolder.label.setText(furniture.name())
                            val hasPrice = itemState!!.priceText.isPresent
                            // In extended cells the price moves to priceExtended inside the
                            // details panel, so the basic price view is hidden even when a price
                            // exists.
                            if (hasPrice && !extended) {
                                viewHolder.price.setVisibility(View.VISIBLE)
                                viewHolder.price.setText(itemState!!.priceText.get())
                            } else {
                                viewHolder.price.setVisibility(View.GONE)
                            }
                            if (showButtonBar) {
                                // Each button shows only when its feature applies: bookmark and
                                // cart never for rooms, visualize only when a tap would not
                                // already show the item and it is displayable, web only for
                                // non-room furniture with a URL. Hidden buttons also lose their
                                // click listener, so a recycled holder cannot fire an action left
                                // over from an earlier row.
                                val bookmark = BookmarksHelper.bookmarksEnabled(context) && !furniture.isRoom()
                                val cart = !furniture.isRoom() && DataLayer.version().isCartEnabled()
                                val visualize = !canShowDetails() && furniture.isDisplayable()
                                val web = !furniture.isRoom() && furniture.hasUrl()
                                viewHolder.bookmark.setVisibility(if (bookmark) View.VISIBLE else View.GONE)
                                viewHolder.bookmark.setOnClickListener(if (bookmark) object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        // The bookmark click goes to onFurnitureDisplayed, which
                                        // notifies listeners through onFurnitureBookmarked.
                                        this@CategoryChildAdapter.onFurnitureDisplayed(this@CategoryChildItem, furniture, position)
                                    }
                                } else null)
                                viewHolder.bookmark.setBookmarked(itemState!!.bookmarked)
                                viewHolder.cart.setVisibility(if (cart) View.VISIBLE else View.GONE)
                                viewHolder.cart.setOnClickListener(if (cart) object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        this@CategoryChildAdapter.onFurnitureCart(this@CategoryChildItem, furniture)
                                    }
                                } else null)
                                viewHolder.visualize.setVisibility(if (visualize) View.VISIBLE else View.GONE)
                                viewHolder.visualize.setOnClickListener(if (visualize) object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        this@CategoryChildAdapter.onFurnitureVisualize(this@CategoryChildItem, furniture, position)
                                    }
                                } else null)
                                viewHolder.web.setVisibility(if (web) View.VISIBLE else View.GONE)
                                viewHolder.web.setOnClickListener(if (web) object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        this@CategoryChildAdapter.onFurnitureWeb(this@CategoryChildItem, furniture)
                                    }
                                } else null)
                            }
                            if (extended) {
                                if (furniture.isRoom()) {
                                    viewHolder.extendedContainer.setVisibility(View.GONE)
                                    // For rooms the details panel is hidden and binding stops
                                    // here. Nothing below runs for rooms, including symbol and
                                    // layout-rule updates.
                                    return
                                }
                                viewHolder.extendedContainer.setVisibility(View.VISIBLE)
                                val hasSymbols = itemState!!.symbols.isNotEmpty()
                                val hasDescription = itemState!!.description.isPresent
                                viewHolder.priceExtended.setVisibility(if (hasPrice) View.VISIBLE else View.GONE)
                                viewHolder.priceExtended.setText(itemState!!.priceText.orNull())
                                viewHolder.symbols.setVisibility(if (hasSymbols) View.VISIBLE else View.GONE)
                                viewHolder.symbolsDivider.setVisibility(if (hasSymbols) View.VISIBLE else View.GONE)
                                // Symbol views from this row's previous bind go back to the pool
                                // first, so a row that had three symbols and now has two takes two
                                // from the pool and leaves one there for another row.
                                viewPool.recycleChildren(viewHolder.symbols)
                                if (hasSymbols) {
                                    for (s in itemState!!.symbols) {
                                        // Reuse a pooled symbol view when available, otherwise inflate a new one
                                        val textView: TextView
                                        // Inflation uses viewPool.context, which is only set while
                                        // the adapter is attached to a RecyclerView.
                                        if (viewPool.pooledViews.isEmpty()) {
                                            val inflatedTextView =
                                                LayoutInflater.from(viewPool.context)
                                                    .inflate(
                                                        R.layout.item_furniture_symbol,
                                                        viewHolder.symbols,
                                                        false
                                                    ) as TalrerelTextView
                                            // The text size is given in raw pixels from a
                                            // dimension resource, and compact cells use the
                                            // smaller resource.
                                            if (compact) {
                                                inflatedTextView.setTextSize(
                                                    TypedValue.COMPLEX_UNIT_PX,
                                                    viewPool.context!!.resources.getDimensionPixelOffset(
                                                        R.dimen.text_furniture_symbols_small
                                                    ).toFloat()
                                                )
                                            } else {
                                                inflatedTextView.setTextSize(
                                                    TypedValue.COMPLEX_UNIT_PX,
                                                    viewPool.context!!.resources.getDimensionPixelOffset(
                                                        R.dimen.text_furniture_symbols
                                                    ).toFloat()
                                                )
                                            }
                                            if (font.isPresent) {
                                                inflatedTextView.setFont(font.get())
                                            }
                                            textView = inflatedTextView
                                        } else {
                                            // Pooled views were detached by recycleChildren, so
                                            // they have no parent and can be added to this row
                                            // directly.
                                            textView = viewPool.pooledViews.removeAt(0)
                                        }
                                        textView.setText(s)
                                        viewHolder.symbols.addView(textView)
                                    }
                                }
                                // These values were computed on the first bind. Where the
                                // furniture lacks a value they hold "-".
                                viewHolder.xValue.setText(itemState!!.xValue)
                                viewHolder.yValue.setText(itemState!!.yValue)
                                viewHolder.zValue.setText(itemState!!.zValue)
                                viewHolder.maxLoadValue.setText(itemState!!.maxLoadValue)
                                viewHolder.maxLoadTitle.setText(itemState!!.maxLoadTitle)
                                viewHolder.description.setVisibility(if (hasDescription) View.VISIBLE else View.GONE)
                                viewHolder.description.setText(itemState!!.description.orNull())
                                viewHolder.priceDescDivider.setVisibility(if (hasPrice && hasDescription) View.VISIBLE else View.GONE)
                                // RelativeLayout rules persist on recycled views, so each branch
                                // below both sets the rules it needs and clears conflicting ones
                                // with 0.
                                val priceParams = viewHolder.priceExtended.getLayoutParams() as RelativeLayout.LayoutParams
                                val descriptionParams = viewHolder.description.getLayoutParams() as RelativeLayout.LayoutParams
                                // Center the price or the description when only one of them is shown
                                if (hasPrice && !hasDescription) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        priceParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0)
                                    }
                                    // The end-side anchor of the price is cleared and the price
                                    // centered; clearing with 0 removes a rule a recycled view
                                    // may carry from an earlier bind.
                                    priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                                    priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                                } else if (hasDescription && !hasPrice) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        descriptionParams.addRule(RelativeLayout.START_OF, 0)
                                    }
                                    // The description's placement to the left of the divider is
                                    // cleared so centering can take effect.
                                    descriptionParams.addRule(RelativeLayout.LEFT_OF, 0)
                                    descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                                } else if (hasPrice && hasDescription) {
                                    // With both texts shown, the centering from a one-sided bind
                                    // is removed and the side-by-side anchors are restored. The
                                    // description sits before the divider and the price aligns to
                                    // the parent's right or end edge.
                                    priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)
                                    descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        descriptionParams.addRule(RelativeLayout.START_OF, R.id.item_furniture_description_divider)
                                        priceParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                                    }
                                    descriptionParams.addRule(RelativeLayout.LEFT_OF, R.id.item_furniture_description_divider)
                                    priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                }
                            }
                        }
                        // Projects and captures only show a thumbnail and a name, with the loader
                        // built once per item.
                        ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> {
                            if (this.photoHolder == null) {
                                this.photoHolder = PhotoHolder().also {
                                    // The photo is read once when the holder is built, so later
                                    // changes to the child's photo show only after invalidation.
                                    val photo: Optional<String> = child.mainPhoto()
                                    it.photoLoader = Consumer { source: TalrerelImageView ->
                                        if (photo.isPresent) {
                                            val glide = this@CategoryChildAdapter.getRequestManager(source.context)
                                                .load(photo.get())
                                                .apply(GLIDE_OPTIONS[mPhotoStyle]!!)
                                            source.set(glide.applyPhotoStyle(source, this@CategoryChildAdapter.mPhotoStyle))
                                        } else {
                                            source.setImageResource(R.drawable.placeholder_no_photo)
                                        }
                                    }
                                }
                            }
                            // The loader falls back to the no-photo drawable when there is no
                            // photo, so it is always safe to invoke here.
                            this.photoHolder!!.photoLoader!!.accept(viewHolder.thumbnail)
                            viewHolder.label.setText(child.name())
                        }
                        else -> throw IllegalArgumentException("Unknown category child type")
                    }
                }
                ContentType.FOOTER_LINK -> {
                    viewHolder.label.setText(content.text!!)
                    viewHolder.button.setText(content.buttonText!!)
                    // The listener is replaced on every bind, so a recycled footer button always
                    // points at this row's link. Every listener receives the link.
                    viewHolder.button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            for (listener in listeners) {
                                listener.onFooterLinkClick(content.link!!)
                            }
                        }
                    })
                }
                ContentType.FOOTER_TEXT -> viewHolder.label.setText(content.text!!)
            }
        }

        /**
         * Builds the row's view hierarchy once per holder. For furniture it inserts the optional
         * details panel and button bar into the main RelativeLayout right after the basic view and
         * rewires the layout rules to match. The ItemViewHolder constructor then looks up only the
         * views that were added.
         */
        override fun createViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder {
            val type = (content() as Content).type
            return when (type) {
                ContentType.FOOTER_LINK, ContentType.FOOTER_TEXT -> ItemViewHolder(itemView, type, null, adapter)
                ContentType.CATEGORY_CHILD -> {
                    val child = (content() as Content).child
                    val childType = child!!.type()
                    var index: Int
                    when (childType) {
                        ChildType.FURNITURE -> {
                            val mainView = itemView.findViewById<View>(R.id.item_furniture_main_view) as RelativeLayout
                            val basicView = mainView.findViewById<View>(R.id.item_furniture_basic_view) as RelativeLayout
                            // Insertion slot right after the basic view. If the basic view is
                            // child 0, details go in at 1 and the button bar at 2; without details
                            // the button bar goes in at 1.
                            index = mainView.indexOfChild(basicView) + 1
                            if (extended) {
                                val details =
                                    this.getInflater(itemView)!!.inflate(R.layout.item_furniture_details, mainView, false)
                                // The arguments are width WRAP_CONTENT (-2) and height
                                // MATCH_PARENT (-1), so the details panel takes the full cell
                                // height on the right or end edge.
                                val furnitureDetails =
                                    RelativeLayout.LayoutParams(-2, -1)
                                furnitureDetails.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    furnitureDetails.addRule(RelativeLayout.ALIGN_PARENT_END)
                                }
                                mainView.addView(details, index, furnitureDetails)
                                index++
                            }
                            val background = itemView.findViewById<View>(R.id.item_furniture_background)
                            val furnitureParams =
                                background!!.getLayoutParams() as RelativeLayout.LayoutParams
                            // The background image stops above the button bar when the bar exists,
                            // and otherwise above the catalog footer.
                            if (showButtonBar) {
                                furnitureParams.addRule(RelativeLayout.ABOVE, R.id.item_furniture_buttons)
                                val buttons =
                                    this.getInflater(itemView)!!.inflate(R.layout.item_furniture_buttons, mainView, false)
                                // The arguments are width MATCH_PARENT (-1) and height
                                // WRAP_CONTENT (-2), giving a full-width bar placed above the
                                // catalog footer.
                                val furnitureButtons =
                                    RelativeLayout.LayoutParams(-1, -2)
                                furnitureButtons.addRule(RelativeLayout.CENTER_HORIZONTAL)
                                furnitureButtons.addRule(
                                    RelativeLayout.ABOVE,
                                    R.id.item_furniture_catalog_footer
                                )
                                mainView.addView(buttons, index, furnitureButtons)
                            } else {
                                furnitureParams.addRule(
                                    RelativeLayout.ABOVE,
                                    R.id.item_furniture_catalog_footer
                                )
                            }
                            val furnitureBasicParams =
                                basicView.getLayoutParams() as RelativeLayout.LayoutParams
                            // The basic view is kept from overlapping the side content. The
                            // details panel takes priority over the button bar as the anchor when
                            // both exist.
                            if (extended) {
                                furnitureBasicParams.addRule(RelativeLayout.LEFT_OF, R.id.item_furniture_details)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    furnitureBasicParams.addRule(
                                        RelativeLayout.START_OF,
                                        R.id.item_furniture_details
                                    )
                                }
                            } else if (showButtonBar) {
                                furnitureBasicParams.addRule(RelativeLayout.LEFT_OF, R.id.item_furniture_buttons)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    furnitureBasicParams.addRule(
                                        RelativeLayout.START_OF,
                                        R.id.item_furniture_buttons
                                    )
                                }
                            }
                        }
                        ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> {
                        }
                        else -> throw IllegalArgumentException("Unknown category child type")
                    }
                    ItemViewHolder(itemView, type, childType, adapter)
                }
                else -> throw IllegalArgumentException("Unknown category child content type")
            }
        }
    }

    /**
     * Holds the row's views. Which lateinit fields are assigned depends on content type, child
     * type, showButtonBar and extended, and reading one that was not assigned throws. The bind
     * path reads each group only under the same flag that assigned it.
     */
    inner class ItemViewHolder : com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder {
        internal lateinit var thumbnail: TalrerelImageView
        internal lateinit var label: TextView
        internal lateinit var price: TextView
        internal lateinit var bookmark: BookmarkImageView
        internal lateinit var cart: ImageView
        internal lateinit var visualize: View
        internal lateinit var web: View
        internal lateinit var extendedContainer: View
        internal lateinit var priceExtended: TextView
        internal lateinit var symbols: ViewGroup
        internal lateinit var maxLoadTitle: TextView
        internal lateinit var maxLoadValue: TextView
        lateinit var xValue: TextView
        lateinit var yValue: TextView
        lateinit var zValue: TextView
        private lateinit var xLabel: TextView
        private lateinit var yLabel: TextView
        private lateinit var zLabel: TextView
        lateinit var description: TextView
        lateinit var priceDescDivider: View
        lateinit var symbolsDivider: View
        lateinit var button: TalrerelButton

        /**
         * Bare constructor that looks up no views. It serves createEmptyViewHolderInternal, and
         * its holder must not be bound.
         */
        constructor(itemView: View, adapter: FlexibleAdapter<*>) : super(itemView, adapter)

        constructor(itemView: View, contentType: ContentType, type: ChildType?, adapter: FlexibleAdapter<*>) : this(itemView, adapter) {
            when (contentType) {
                ContentType.FOOTER_LINK -> {
                    this.label = itemView.findViewById<View>(R.id.utils_list_text) as TextView
                    this.button = itemView.findViewById<View>(R.id.utils_list_button) as TalrerelButton
                }
                ContentType.FOOTER_TEXT -> this.label = itemView as TextView
                ContentType.CATEGORY_CHILD -> {
                    // Compact cells override the standard height with the smaller dimension. The
                    // value is written straight into the existing layout params, so itemView must
                    // already have them.
                    var categoryChildHeight = itemView.resources.getDimensionPixelOffset(R.dimen.categorychild_recyclers_item_height)
                    if (compact) {
                        categoryChildHeight = itemView.resources.getDimensionPixelOffset(
                            R.dimen.categorychild_recyclers_item_height_small
                        )
                    }
                    itemView.layoutParams.height = categoryChildHeight
                    when (type) {
                        ChildType.FURNITURE -> {
                            this.thumbnail = itemView.findViewById<View>(R.id.item_furniture_background) as TalrerelImageView
                            this.label = itemView.findViewById<View>(R.id.item_furniture_name) as TextView
                            this.price = itemView.findViewById<View>(R.id.item_furniture_price) as TextView
                            // Button views are looked up only when the bar was inserted by
                            // createViewHolderInternal, since otherwise they do not exist in the
                            // hierarchy.
                            if (showButtonBar) {
                                this.bookmark = itemView.findViewById<View>(R.id.item_furniture_bookmark) as BookmarkImageView
                                this.cart = itemView.findViewById<View>(R.id.item_furniture_add_to_cart) as ImageView
                                this.visualize = itemView.findViewById(R.id.item_furniture_visualize)!!
                                this.web = itemView.findViewById(R.id.item_furniture_web)!!
                            }
                            // These ids come from the details layout inserted only for extended
                            // cells.
                            if (extended) {
                                this.extendedContainer =
                                    itemView.findViewById(R.id.item_furniture_details_container)!!
                                this.priceExtended =
                                    itemView.findViewById<View>(R.id.item_furniture_price_extended) as TextView
                                this.symbols = itemView.findViewById(R.id.item_furniture_symbols)!!
                                this.maxLoadTitle =
                                    itemView.findViewById<View>(R.id.item_furniture_max_load) as TextView
                                this.maxLoadValue =
                                    itemView.findViewById<View>(R.id.item_furniture_max_load_value) as TextView
                                this.xLabel = itemView.findViewById<View>(R.id.item_furniture_x) as TextView
                                this.xValue =
                                    itemView.findViewById<View>(R.id.item_furniture_x_value) as TextView
                                this.yLabel = itemView.findViewById<View>(R.id.item_furniture_y) as TextView
                                this.yValue =
                                    itemView.findViewById<View>(R.id.item_furniture_y_value) as TextView
                                this.zLabel = itemView.findViewById<View>(R.id.item_furniture_z) as TextView
                                this.zValue =
                                    itemView.findViewById<View>(R.id.item_furniture_z_value) as TextView
                                this.description =
                                    itemView.findViewById<View>(R.id.item_furniture_description) as TextView
                                this.priceDescDivider = itemView.findViewById(R.id.item_furniture_description_divider)!!
                                this.symbolsDivider =
                                    itemView.findViewById(R.id.item_furniture_symbols_divider)!!
                            }
                            // The dimension labels exist only in extended cells. The
                            // initialization checks skip them otherwise and set the fixed initials
                            // once, never again on bind.
                            if (this::xLabel.isInitialized) {
                                this.xLabel.setText(xInitial)
                            }
                            if (this::yLabel.isInitialized) {
                                this.yLabel.setText(yInitial)
                            }
                            if (this::zLabel.isInitialized) {
                                this.zLabel.setText(zInitial)
                            }
                        }
                        // Projects and captures use the basic layout's own ids and never touch the
                        // furniture fields.
                        ChildType.PREDEFINED_PROJECT, ChildType.SERVER_CAPTURE -> {
                            this.thumbnail =
                                itemView.findViewById<View>(R.id.item_servercapture_background) as TalrerelImageView
                            this.label = itemView.findViewById<View>(R.id.item_servercapture_name) as TextView
                        }
                        else -> throw IllegalArgumentException("Unknown category child type")
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Callbacks for row events. Every registered listener receives each event, and
     * canSelectFurniture is the only one that returns a value.
     */
    interface CategoryChildListener {
        fun onProjectSelected(
            categoryChildItem: CategoryChildItem,
            predefinedProject: PredefinedProject
        )

        fun onCaptureSelected(
            categoryChildItem: CategoryChildItem,
            serverCapture: ServerCapture
        )

        fun onFooterLinkClick(link: String)

        /**
         * During selection queries the answers are combined with OR, stopping at the first true.
         * In the non-detail path the same method is called on every listener only to inform it,
         * and its result is ignored.
         */
        fun canSelectFurniture(
            categoryChildItem: CategoryChildItem,
            furniture: Furniture
        ): Boolean

        fun onFurnitureDetails(
            categoryChildItem: CategoryChildItem,
            furniture: Furniture
        )

        fun onFurnitureCartAdded(
            categoryChildItem: CategoryChildItem,
            furniture: Furniture
        )

        /**
         * Sent from the bookmark button, for non-room furniture only.
         */
        fun onFurnitureBookmarked(
            categoryChildItem: CategoryChildItem,
            furniture: Furniture
        )

        fun onFurnitureShown(categoryChildItem: CategoryChildItem, furniture: Furniture)

        fun onFurnitureWebOpened(
            categoryChildItem: CategoryChildItem,
            furniture: Furniture
        )
    }

    companion object {
        /**
         * One request option set per PhotoStyle, built once per process. Because every enum value
         * is filled in the init block, the GLIDE_OPTIONS[style]!! lookups during binding cannot
         * return null.
         */
        private val GLIDE_OPTIONS = Maps.newHashMap<PhotoStyle, RequestOptions>()

        init {
            // Each option set shares the memory-scaled size multiplier, the no-photo placeholder
            // and the error drawable, and differs only in what createRequestOptions returns for
            // the style.
            for (photoStyle in PhotoStyle.values()) {
                GLIDE_OPTIONS[photoStyle] = createRequestOptions(photoStyle)
                    .sizeMultiplier(ResourceUtils.memoryScale)
                    .placeholder(R.drawable.placeholder_no_photo)
                    .error(R.drawable.placeholder_photo_error)
            }
        }
    }
}
