/*
 * Holds the views of a description screen and builds "more info" rows from a pool of reusable row
 * holders. onAttach binds the recycler, photo and background and creates an empty pool list for
 * every row type; onDetach drops them all. Rows can therefore be obtained only between those two
 * calls. MoreInfoViewPool.obtain reuses a recycled holder of the requested type or inflates a new
 * one. recycle returns a holder found through the view's tag. Companion helpers choose which
 * container a row or button goes in and apply the numeric or general font.
 */
package com.talrerel.osmose.android.activities.description

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.android.adapters.DescriptionAdapter
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.TalrerelTextView
import com.talrerel.osmose.android.util.views.ViewComponent
import com.talrerel.osmose.core.model.objects.server.Furniture

class DescriptionView : ViewComponent() {
    var recyclerView: RecyclerView? = null


    var photo: TalrerelImageView? = null
    var background: TalrerelImageView? = null

    val pool = MoreInfoViewPool()

    override fun onAttach(parent: View, savedInstanceState: Bundle?) {
        recyclerView = parent.findViewById(R.id.fragment_description_recycler)
        photo = parent.findViewById(R.id.fragment_description_photo)
        background = parent.findViewById(R.id.fragment_description_background)
        pool.context = parent.context
        // obtain dereferences these lists with !!, so each type needs its list before any row is
        // requested.
        MoreInfoViewPool.MoreInfoType.values().forEach { pool.pooledViews[it] = Lists.newArrayList() }
    }

    override fun onDetach() {
        pool.context = null
        // After clearing, obtain and recycle would fail until the next onAttach refills the lists.
        pool.pooledViews.clear()
        recyclerView = null
        photo = null
        background = null
    }

    fun notifyItemChanged(position: Int) {
        recyclerView!!.adapter.notifyItemChanged(position)
    }

    fun parallaxPhoto(dy: Int) {
        if (photo!!.visibility != View.GONE) {
            // Moves the photo up by half the scroll distance, and it never moves below its
            // laid-out position. From -10 with dy 30 it goes to -25; with dy -60 it would reach 20
            // and is clamped to 0.
            photo!!.translationY = minOf(photo!!.translationY - (dy / 2f), 0f);
        }
    }

    fun addMoreInfo(container: ViewGroup, label: String, value: Optional<String>, symbol: Boolean) {
        // The Optional must hold a value, since get on an absent Guava Optional throws; the row is
        // added without an icon (0).
        addMoreInfo(container, label, 0, value.get(), symbol)
    }

    // Adds a basic "more info" row: label with an optional start icon, then the value
    fun addMoreInfo(container: ViewGroup, label: String, iconRes: Int, value: String, symbol: Boolean) {
        // The holder may be a reused one, so label, icon, font and value are all reset here rather
        // than trusting earlier contents.
        val holder = pool.obtain(container, MoreInfoViewPool.MoreInfoType.BASIC)
        holder.label.text = label
        holder.label.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        setFontStyle(holder.value, symbol)
        holder.value.text = value
        container.addView(holder.itemView)
    }

    internal class OnFurnitureSelected(
        private val catalogView: CatalogView,
        private val furniture: Furniture
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            catalogView.onFurnitureRemoved(furniture)
        }
    }

    internal class OnFurnitureSelectedSilently(
        private val catalogView: CatalogView,
        private val furniture: Furniture
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            catalogView.onFurnitureSelectionChanged(furniture, false)
        }
    }

    internal class OnFurnitureDeselected(
        private val catalogView: CatalogView,
        private val furniture: Furniture
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            catalogView.onFurnitureToggled(furniture, false)
        }
    }

    internal class OnFurnitureRemoved(
        private val catalogView: CatalogView,
        private val furniture: Furniture
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            catalogView.onFurnitureAdded(furniture)
        }
    }

    /**
     * Keeps one list of idle holders per row type so rows removed from a container can be rebound
     * instead of re-inflated.
     */
    class MoreInfoViewPool {
        var context: Context? = null
        val pooledViews: HashMap<MoreInfoType, MutableList<DetailsHolder>> = Maps.newHashMap()

        fun obtain(parent: ViewGroup, type: MoreInfoType): DetailsHolder {
            // Reuse takes the oldest recycled holder first; a new view is inflated with the parent
            // only for layout parameters and is not attached.
            return if (pooledViews[type]!!.isEmpty()) {
                DetailsHolder(
                    LayoutInflater.from(context).inflate(
                        type.viewId,
                        parent,
                        false
                    ), type
                )
            } else pooledViews[type]!!.removeAt(0)
        }

        fun recycle(view: View) {
            // Views without a tag, or with a tag that is not a DetailsHolder, are ignored rather
            // than pooled.
            if (view.tag == null) {
                return
            }

            try {
                val holder =
                    view.tag as DetailsHolder
                pooledViews[holder.type]!!.add(holder)
            } catch (e: ClassCastException) {
                // couldn't cast view tag
            }
        }

        class DetailsHolder(val itemView: View, val type: MoreInfoType) {
            val icon = itemView.findViewById<TalrerelTextView>(R.id.fragment_description_details_moreinfo_icon)
            val label: TalrerelTextView = itemView.findViewById(R.id.fragment_description_details_moreinfo_label)!!
            val value: TalrerelTextView = itemView.findViewById(R.id.fragment_description_details_moreinfo_value)!!

            init {
                // The tag link is what lets recycle find this holder again from the bare view.
                itemView.tag = this

                // SYMBOLS shares the BASIC layout but sizes its value text to the row height;
                // TEXT_ICON does the same for the icon, which only that layout is expected to
                // contain.
                if (type == MoreInfoType.SYMBOLS) {
                    value.enableRawTextSize()
                    value.textSize =
                        itemView.resources
                            .getDimensionPixelOffset(R.dimen.furniture_description_details_item_height).toFloat()
                } else if (type == MoreInfoType.TEXT_ICON) {
                    icon!!.enableRawTextSize()
                    icon.textSize =
                        itemView.resources
                            .getDimensionPixelOffset(R.dimen.furniture_description_details_item_height).toFloat()
                }
            }
        }

        enum class MoreInfoType(internal val viewId: Int) {
            BASIC(R.layout.fragment_description_details_moreinfo_item_basic),
            SYMBOLS(R.layout.fragment_description_details_moreinfo_item_basic),
            TEXT_ICON(R.layout.fragment_description_details_moreinfo_item_text_icon)
        }
    }

    companion object {
        fun getButtonContainer(
            holder: DescriptionAdapter.DetailsViewHolder,
            position: Int,
            lastPosition: Int
        ): ViewGroup {
            // Rows before the last position go into the second container and the last one into the
            // first: position 2 of 5 uses buttonsContainer2, position 5 of 5 uses
            // buttonsContainer1.
            return if (lastPosition > position)
                holder.buttonsContainer2
            else
                holder.buttonsContainer1
        }

        fun getMoreInfoContainer(
            holder: DescriptionAdapter.MoreInfoViewHolder,
            symbol: Boolean,
            position: Int,
            lastPosition: Int
        ): ViewGroup {

            // Only symbol rows before the last position use the second container; every non-symbol
            // row and the last symbol row use the first.
            return if (symbol && lastPosition > position)
                holder.secondContainer
            else
                holder.firstContainer
        }

        fun setFontStyle(
            view: TalrerelTextView,
            symbol: Boolean
        ) {
            // Symbol values get the numeric font; all other text gets the general font.
            view.setFont(view.resources.getString(if (symbol) R.string.font_numeric else R.string.font_general))
        }
    }
}
