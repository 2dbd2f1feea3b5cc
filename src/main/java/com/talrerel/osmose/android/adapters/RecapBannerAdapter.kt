/*
 * Shows cart items as a recap list of banner rows, each CartItem wrapped in a RecapBannerItem.
 * getLayoutResInternal gives every supported item the same banner layout. The create methods build
 * a plain or a banner holder, and bindViewHolderInternal fills the name, title and photo according
 * to the item's configuration view type. Photos load through the adapter's request manager from
 * the cache path of their URL, using the Glide options shared in the companion object. Tapping a
 * part or a category chooser row hands it to the price service's toolbox; shade category rows have
 * no tap action.
 */
package com.talrerel.osmose.android.adapters

import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.DecodeFormat
import com.talrerel.osmose.android.navigation.CartItem
import com.talrerel.osmose.android.navigation.CartItem.CartItemType
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.recycler.SelectableAdapter
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder
import com.talrerel.osmose.android.util.createRequestOptions
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeCategory
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewType
import com.talrerel.osmose.core.util.PhotoStyle
import eu.davidea.flexibleadapter.FlexibleAdapter
class RecapBannerAdapter(context: Fragment) : SelectableAdapter<RecapBannerAdapter.RecapBannerItem>(context) {

    companion object {

        /**
         * Assigned in init rather than at declaration because whether it crops to a circle depends
         * on a resource read through the adapter's context. It is shared by every instance, so the
         * most recently created adapter decides its value.
         */
        private lateinit var GLIDE_SHADE_OPTION: RequestOptions

        /**
         * Used for accessories, shade categories and choosers; unlike the shade option it never
         * gets a circle crop.
         */
        private val GLIDE_ACCESSORY_OPTION = createRequestOptions(PhotoStyle.FIT_CENTER).format(DecodeFormat.PREFER_RGB_565)
            .sizeMultiplier(ResourceUtils.memoryScale)
            .placeholder(R.drawable.placeholder_no_photo)
            .error(R.drawable.placeholder_photo_error)
    }

    /**
     * Each construction rebuilds and reassigns the shared shade option, so it must run before any
     * shade row is bound.
     */
    init {
        // Prefers RGB 565 decoding, which takes two bytes per pixel instead of four, and scales
        // the decoded size by memoryScale. These are the same base settings as the accessory
        // option.
        var shadeOptions = createRequestOptions(PhotoStyle.FIT_CENTER).format(DecodeFormat.PREFER_RGB_565)
            .sizeMultiplier(ResourceUtils.memoryScale)
            .placeholder(R.drawable.placeholder_no_photo)
            .error(R.drawable.placeholder_photo_error)
        // The fragment's resources are read here, so the fragment must be attached when the
        // adapter is built.
        if (context.resources.getBoolean(R.bool.display_circular_shade_photos)) {
            // RequestOptions calls return a new object, so the result must be reassigned.
            shadeOptions = shadeOptions.circleCrop()
        }
        GLIDE_SHADE_OPTION = shadeOptions
    }

    /**
     * Selects the part in the price service's toolbox. The listener holds only the part it was
     * built for, so each bind installs a new one.
     */
    class PartClickListener(private val part: ConfigurationViewPart) : View.OnClickListener {
        override fun onClick(v: View) {
            ConfiguratorController.getPriceService().toolbox.setPart(part)
        }
    }

    /**
     * The chooser counterpart of PartClickListener, installed on chooser rows.
     */
    class CategoryChooserClickListener(private val chooser: ConfigurationViewCategoryChooser) : View.OnClickListener {
        override fun onClick(v: View) {
            ConfiguratorController.getPriceService().toolbox.setCategoryChooser(chooser)
        }
    }

    /**
     * Common holder type so SpecialItem can hand either the plain or the banner holder to
     * bindHolder.
     */
    open class BaseRecapViewHolder(val rootView: View, adapter: FlexibleAdapter<*>) : ItemViewHolder(rootView, adapter)
    /**
     * Returned by createEmptyViewHolderInternal. It looks up no banner views, so it must never
     * reach the CART_ITEM branch of bindViewHolderInternal.
     */
    class PlainRecapViewHolder(itemView: View, adapter: FlexibleAdapter<*>) : BaseRecapViewHolder(itemView, adapter)
    class RecapBannerViewHolder(itemView: View, adapter: FlexibleAdapter<*>) : BaseRecapViewHolder(itemView, adapter) {
        /**
         * The !! makes a layout missing any of these ids fail when the holder is built, not at
         * bind time.
         */
        val imageView: TalrerelImageView = itemView.findViewById(R.id.item_recap_banner_photo)!!
        val nameView: TextView = itemView.findViewById(R.id.item_recap_banner_name)!!
        val titleView: TextView = itemView.findViewById(R.id.item_recap_banner_title)!!
    }

    /**
     * Inner, so that binding can call the enclosing adapter's getRequestManager.
     */
    inner class RecapBannerItem(recapItem: CartItem) : SpecialItem<CartItem, BaseRecapViewHolder>(recapItem) {
        override fun createEmptyViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): BaseRecapViewHolder {
            return PlainRecapViewHolder(itemView, adapter)
        }

        override fun createViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): BaseRecapViewHolder {
            return RecapBannerViewHolder(itemView, adapter)
        }

        /**
         * Only CART_ITEM rows are bound; other row types leave the holder untouched. The cast to
         * RecapBannerViewHolder assumes CART_ITEM rows always get the banner holder, since
         * getLayoutResInternal maps every supported cart type to the same banner layout.
         */
        override fun bindViewHolderInternal(adapter: FlexibleAdapter<*>, holder: BaseRecapViewHolder, position: Int, payloads: List<*>) {
            val item = content()
            if (item.type == CartItemType.CART_ITEM) {
                val bannerHolder = holder as RecapBannerViewHolder
                val context = bannerHolder.nameView.context
                // A CART_ITEM row must carry a viewItem; a null one throws a NullPointerException
                // here.
                val viewItem = item.viewItem!!
                when (viewItem.type) {
                    // Accessories and shades share this branch; only the image options differ, and
                    // only shades may be circle-cropped.
                    _ConfigurationViewType.ACCESSORY, _ConfigurationViewType.SHADE -> {
                        val part = viewItem as ConfigurationViewPart
                        // Parts and categories take their name for the RECAP usage, while choosers
                        // take their name without a usage.
                        bannerHolder.nameView.text = part.name(_ConfigurationViewItem.Usage.RECAP)
                        bannerHolder.titleView.text = part.title()
                        bannerHolder.titleView.visibility = View.VISIBLE
                        if (part.hasPhoto()) {
                            // photo() is read with get() only after hasPhoto has confirmed that a
                            // photo is present.
                            val url = part.photo().get().url()
                            // Images load from the local cache path for the URL, not from the
                            // network URL itself.
                            val options: RequestOptions = if (part.type == _ConfigurationViewType.SHADE) {
                                GLIDE_SHADE_OPTION
                            } else {
                                GLIDE_ACCESSORY_OPTION
                            }
                            bannerHolder.imageView.set(getRequestManager(context)
                                    .load(CacheFiles.cachePathForUrl(url))
                                    .apply(options))
                        } else {
                            // Setting the placeholder explicitly stops a recycled holder from
                            // keeping the previous row's image.
                            bannerHolder.imageView.setImageResource(R.drawable.placeholder_no_photo)
                        }

                        // Set on every part bind, so it replaces whatever listener a recycled
                        // holder had.
                        bannerHolder.rootView.setOnClickListener(PartClickListener(part))
                    }
                    _ConfigurationViewType.SHADE_CATEGORY -> {
                        val category = viewItem as ConfigurationViewShadeCategory
                        bannerHolder.nameView.text = category.name(_ConfigurationViewItem.Usage.RECAP)
                        // INVISIBLE rather than GONE keeps the title's space, so category rows
                        // line up with the other rows. The click listener is cleared here, so a
                        // recycled holder drops any listener from an earlier part or chooser row.
                        bannerHolder.titleView.visibility = View.INVISIBLE
                        bannerHolder.rootView.setOnClickListener(null)
                        if (category.hasPhoto()) {
                            val url = category.photo().get().url()
                            bannerHolder.imageView.set(getRequestManager(context)
                                    .load(CacheFiles.cachePathForUrl(url))
                                    .apply(GLIDE_ACCESSORY_OPTION))
                        } else {
                            bannerHolder.imageView.setImageResource(R.drawable.placeholder_no_photo)
                        }
                    }
                    _ConfigurationViewType.SHADE_CATEGORY_CHOOSER -> {
                        val chooser = viewItem as ConfigurationViewCategoryChooser
                        // Unlike category rows, chooser rows show their title and react to taps.
                        bannerHolder.nameView.text = chooser.name()
                        bannerHolder.titleView.text = chooser.title()
                        bannerHolder.titleView.visibility = View.VISIBLE
                        if (chooser.hasPhoto()) {
                            val url = chooser.photo().get().url()
                            bannerHolder.imageView.set(getRequestManager(context)
                                    .load(CacheFiles.cachePathForUrl(url))
                                    .apply(GLIDE_ACCESSORY_OPTION))
                        } else {
                            bannerHolder.imageView.setImageResource(R.drawable.placeholder_no_photo)
                        }
                        // Replaces any listener left on a recycled holder, as the part branch
                        // does.
                        bannerHolder.rootView.setOnClickListener(CategoryChooserClickListener(chooser))
                    }
                    else ->                         throw IllegalArgumentException("Unsupported type " + viewItem.type)
                }
            }
        }

        /**
         * All four supported cart item types share one banner layout; any other item or view type
         * throws, matching bindHolder.
         */
        override fun getLayoutResInternal(): Int {
            val item = content()
            return when (item.type) {
                CartItemType.CART_ITEM -> {
                    // A CART_ITEM without a viewItem fails here with a NullPointerException,
                    // before any holder is created. The four accepted types are the same ones
                    // bindViewHolderInternal handles.
                    val recapItem = item.viewItem!!
                    when (recapItem.type) {
                        _ConfigurationViewType.ACCESSORY, _ConfigurationViewType.SHADE,
                        _ConfigurationViewType.SHADE_CATEGORY, _ConfigurationViewType.SHADE_CATEGORY_CHOOSER ->
                            R.layout.item_recap_banner_part
                        else ->                             throw IllegalArgumentException("Unsupported recap adapter item : " + recapItem.type)
                    }
                }
                else ->                     throw IllegalArgumentException("Unsupported recap adapter item : " + item.type)
            }
        }
    }
}
