/*
 * Builds one page of the home screen from a HomePage passed in the fragment arguments: a main
 * photo, and a row or column of shortcut views placed by the home style. onCreate reads the page
 * and its index, and onAttach fetches the HOME controller. onCreateView needs both: it sets up the
 * shortcut container for the controller's style and the orientation, then inflates one view per
 * shortcut into it. Every tap, on the photo or on a shortcut, goes back to that controller through
 * onShortcutSelected. The Glide request options sit in the companion object and are shared by all
 * instances.
 */
package com.talrerel.osmose.android.activities.home

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.collect.Maps
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.HomeView
import com.talrerel.osmose.android.presentation.partchooser.HomeView.HomeStyle
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.createRequestOptions
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.model.objects.server.HomePage
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut
import com.talrerel.osmose.core.util.PhotoStyle

/**
 * Home page
 */
class HomePageFragment : BaseFragment() {
    /**
     * Set only from the arguments in onCreate. onCreateView dereferences it with !!, so the
     * fragment must be created with "HOMEPAGE_KEY".
     */
    private var homePage: HomePage? = null
    /**
     * Only zero versus non-zero matters here. Under one style it decides where the shortcuts sit
     * on the first page.
     */
    private var homePageIndex: Int = 0
    /**
     * Set in onAttach. onCreateView reads the home style from it, so the view can only be built
     * after the fragment is attached.
     */
    private var homeController: HomeView? = null

    /**
     * Looks up the home controller each time the fragment attaches and asks it to refresh.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws a ClassCastException when the controller returned for HOME is not a
        // HomeView.
        homeController = controller.getController(ActivityType.ControllerType.HOME) as HomeView

        if (homeController == null) {
            throw ClassCastException(activity!!.localClassName + " must implement HomeView")
        }

        homeController!!.refresh()
    }

    /**
     * The click listeners dereference the controller with !!, so they depend on the fragment being
     * attached.
     */
    override fun onDetach() {
        // Cleared before super.onDetach, so the fragment keeps no reference to the controller once
        // it is detached.
        homeController = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            homePage = arguments!!.getSerializable("HOMEPAGE_KEY") as HomePage
            // Bundle.getInt returns 0 when the key is absent, so a missing index counts as the
            // first page.
            homePageIndex = arguments!!.getInt("HOMEPAGE_INDEX_KEY")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        val view = inflater.inflate(R.layout.fragment_homepage, container, false)

        val photoView = view.findViewById<TalrerelImageView>(R.id.fragment_homepage_photo)!!
        // Runs before either branch below, so the view never keeps an earlier request when the
        // page has no photo.
        photoView.requestClear()

        // Loads only when the photo exists and has a URL, reading from the cache path for that
        // URL. A thumbnail at 0.1 of the size is shown first.
        if (homePage!!.photo().isPresent && homePage!!.photo().get().url() != null) {
            // Glide.with(this) ties the request to this fragment's lifecycle, so the load is
            // paused and cleared along with the fragment.
            val builder = Glide.with(this)
                    .load(CacheFiles.cachePathForUrl(homePage!!.photo().get().url()))
                    .apply(placeholderOptions)
                    .thumbnail(0.1f)
            photoView.set(builder)
        } else {
            // Without a usable photo, the view is left empty rather than showing a stale image.
            photoView.setImageBitmap(null)
        }

        // Tapping the main photo passes a null shortcut, which is distinct from any real shortcut.
        photoView.setOnClickListener { homeController!!.onShortcutSelected(null) }

        // The loop at the end of this method fills this container with the shortcut views, in
        // shortcut order.
        val shortcutLayoutView = view.findViewById<LinearLayout>(R.id.fragment_homepage_shortcuts)!!

        // Placement, padding, height and orientation of the shortcut container depend on the home style
        val paddingBottom: Int
        val paddingTop: Int
        var layoutHeight: Int
        val orientation: Int
        // The when below must assign all of these in every branch. count becomes the container's
        // weightSum and orientation its direction.
        val count: Int

        // These params are changed in place on the not-yet-attached view. addRule(verb, 0) removes
        // that rule.
        val layoutParams = shortcutLayoutView.getLayoutParams() as RelativeLayout.LayoutParams
        // The style is read again for each shortcut in the loop below. For a given style, both
        // whens must agree: this one sets the container's orientation, and the item one sets which
        // dimension is 0 so that the weight decides it.
        when (homeController!!.getStyle()) {
            HomeStyle.STRESSLESS_CONSUMERS, HomeStyle.STRESSLESS_RETAILERS -> {
                paddingTop = 0
                paddingBottom = 0
                layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT
                // Only the first page of the consumer style centres the shortcuts vertically.
                // Every other page of these styles places them below the centre view.
                if (homePageIndex == 0) {
                    if (homeController!!.getStyle() === HomeStyle.STRESSLESS_CONSUMERS) {
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                        layoutParams.addRule(RelativeLayout.BELOW, 0)
                    } else {
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0)
                        // BELOW takes a view id, while 0 clears it. Clearing CENTER_VERTICAL first
                        // keeps the two placements from both applying.
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_homepage_center)
                    }
                } else {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0)
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_homepage_center)
                }

                // In landscape the shortcuts form a row, so the container wraps its height instead
                // of filling the parent.
                if (landscape) {
                    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                orientation = if (!landscape) {
                    LinearLayout.VERTICAL
                } else {
                    LinearLayout.HORIZONTAL
                }
                // One weight unit per shortcut, so 4 shortcuts give a weightSum of 4.
                count = homePage!!.getShortcuts().size
            }
            HomeStyle.MAISONS_DU_MONDE -> {
                // 80 dp of top padding. The container wraps its content and is centred vertically,
                // and any BELOW rule from the layout file is removed.
                paddingTop = ResourceUtils.dpToPx(context!!, 80)
                paddingBottom = 0
                layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                layoutParams.addRule(RelativeLayout.BELOW, 0)
                // This style stays vertical in landscape too.
                orientation = LinearLayout.VERTICAL
                // MATCH_PARENT is -1, so the weight sum becomes -1f. LinearLayout only honours a
                // positive weightSum, so here it falls back to the total of the children's
                // weights.
                count = LinearLayout.LayoutParams.MATCH_PARENT
            }
            else -> {
                // Portrait gets 40 dp of padding at top and bottom. Landscape gets no top padding
                // and 60 dp at the bottom.
                paddingBottom = ResourceUtils.dpToPx(context!!, if (landscape) 60 else 40)
                paddingTop = ResourceUtils.dpToPx(context!!, if (landscape) 0 else 40)
                layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT
                // CENTER_VERTICAL and BELOW are not touched in this branch, so they keep whatever
                // the layout file gives them.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                if (landscape) {
                    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                orientation = if (!landscape) {
                    LinearLayout.VERTICAL
                } else {
                    LinearLayout.HORIZONTAL
                }
                // A fixed sum of 3. With fewer shortcuts than that, the leftover share stays
                // empty.
                count = 3
            }
        }

        shortcutLayoutView.setOrientation(orientation)
        shortcutLayoutView.setPadding(0, paddingTop, 0, paddingBottom)
        // The height is set on the same params object that got the rules above, so those rules are
        // kept.
        shortcutLayoutView.getLayoutParams().height = layoutHeight
        shortcutLayoutView.setWeightSum(count.toFloat())

        // Shortcuts
        val shortcuts = homePage!!.getShortcuts()
        // Views are inflated and added one at a time in list order, so the first shortcut ends up
        // at the top, or at the left in a horizontal row.
        for (i in 0 until shortcuts.size) {
            val shortcut = shortcuts[i]

            var layoutResource = R.layout.item_homepage_shortcut

            // These defaults stand for the big/small layout style, which sets no size of its own.
            var width = ViewGroup.LayoutParams.WRAP_CONTENT
            var height = ViewGroup.LayoutParams.WRAP_CONTENT
            var underline = false

            when (homeController!!.getStyle()) {
                HomeStyle.STRESSLESS_CONSUMERS, HomeStyle.STRESSLESS_RETAILERS -> {
                    layoutResource = R.layout.item_homepage_shortcut_stressless
                    // A zero size along the container's orientation lets the layout weight decide
                    // the item's size.
                    height = if (landscape) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                    // In portrait the height is 0 and the width wraps; in landscape the width is 0
                    // and the height wraps. This matches the container orientation chosen above.
                    width = if (landscape) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
                }
                HomeStyle.MAISONS_DU_MONDE -> {
                    // The first shortcut uses the big layout. All later ones use the small layout
                    // and get underlined titles.
                    underline = i != 0
                    layoutResource = if (i == 0) R.layout.item_homepage_shortcut_maisonsdumonde_big else R.layout.item_homepage_shortcut_maisonsdumonde_small
                }
                else -> {
                    // Same sizing as the branch above, but with the default item layout.
                    height = if (landscape) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                    width = if (landscape) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            // Passing the parent with attachToRoot false makes the inflater create LinearLayout
            // params for the view, which the next two lines then overwrite.
            val shortcutView = inflater.inflate(layoutResource, shortcutLayoutView, false)
            shortcutView.getLayoutParams().height = height
            shortcutView.getLayoutParams().width = width

            val photoResource = shortcutView.findViewById<TalrerelImageView>(R.id.item_homepage_shortcut_photo)
            val titleView = shortcutView.findViewById<TextView>(R.id.item_homepage_shortcut_title)
            val subtitleView = shortcutView.findViewById<TextView>(R.id.item_homepage_shortcut_subtitle)
            // Each lookup may come back null because the item layouts differ, and every use below
            // checks for that.
            val layoutResourceView = shortcutView.findViewById<View>(R.id.item_homepage_shortcut_layout)

            // Click listener and layout
            if (layoutResourceView != null) {
                // A resource flag can strip the shortcut background.
                if (!context!!.getResources().getBoolean(R.bool.enable_home_shortcut_background)) {
                    layoutResourceView.setBackground(null)
                }

                // The click goes on the inner layout when the item has one, otherwise on the whole
                // item. Either way it reports the same shortcut.
                layoutResourceView.setOnClickListener(ShortcutLayoutClickListener(shortcut))
            } else {
                shortcutView.setOnClickListener(ShortcutClickListener(shortcut))
            }

            // Photo
            photoResource?.let {
                when {
                    // Same test as the main photo: the photo is present and has a non-null URL.
                    shortcut.photo().isPresent && shortcut.photo().get().url() != null -> {
                        // styleOptions holds an entry for every PhotoStyle value, so the lookup
                        // succeeds for any non-null style.
                        val options = styleOptions[shortcut.photoStyle]

                        val builder = Glide.with(this)
                                .load(CacheFiles.cachePathForUrl(shortcut.photo().get().url()))
                                .apply(options!!)
                        photoResource.set(builder)
                    }
                    else -> {
                        // Shortcuts without a photo show the background colour instead of an
                        // image.
                        photoResource.setBackgroundColor(ResourceUtils.getColorCompat(context, R.color.background))
                        photoResource.setImageBitmap(null)
                    }
                }
            }

            // Title
            if (titleView != null) {
                val builder = StringBuilder(shortcut.title)
                when {
                    // An empty title hides the view rather than leaving a blank line.
                    builder.isEmpty() -> titleView.visibility = View.GONE
                    else -> {
                        when {
                            // A title such as "Sofas" becomes "<u>Sofas</u>", which Html.fromHtml
                            // turns into underlined styled text.
                            underline -> builder.insert(0, "<u>").append("</u>")
                        }
                        // Titles that are not underlined are set as plain strings, so they are
                        // never parsed as HTML.
                        titleView.text = if (underline) Html.fromHtml(builder.toString()) else builder.toString()
                    }
                }
            }

            // Subtitle
            if (subtitleView != null) {
                val subtitleText = shortcut.subtitle
                when (subtitleText.length) {
                    // An empty subtitle hides its view.
                    0 -> subtitleView.visibility = View.GONE
                    else -> subtitleView.text = subtitleText
                }
            }

            // Added only after sizing and filling, so the container measures the final content.
            shortcutLayoutView.addView(shortcutView)
        }

        return view
    }

    /**
     * Both listener classes do the same thing and differ only in the view they are attached to.
     * Each is an inner class, so it reaches the fragment's current controller at click time.
     */
    private inner class ShortcutLayoutClickListener(private val shortcut: HomePageShortcut) : View.OnClickListener {

        override fun onClick(view: View) {
            homeController!!.onShortcutSelected(shortcut)
        }
    }

    private inner class ShortcutClickListener(private val shortcut: HomePageShortcut) : View.OnClickListener {

        override fun onClick(view: View) {
            homeController!!.onShortcutSelected(shortcut)
        }
    }

    companion object {
        /**
         * Shared by every instance. The placeholder loads at 0.75 of the size and uses the error
         * drawable.
         */
        private val placeholderOptions = createRequestOptions(PhotoStyle.CENTER_CROP)
                .sizeMultiplier(0.75f)
                .error(R.drawable.placeholder_photo_error)
        /**
         * Filled once in the init block below and only read afterwards, by every instance.
         */
        private val styleOptions = Maps.newHashMap<PhotoStyle, RequestOptions>()

        /**
         * Built once, with one entry per PhotoStyle, each scaled by ResourceUtils.memoryScale.
         */
        init {
            for (style in PhotoStyle.values()) {
                styleOptions[style] = createRequestOptions(style).sizeMultiplier(ResourceUtils.memoryScale)
            }
        }
    }
}
