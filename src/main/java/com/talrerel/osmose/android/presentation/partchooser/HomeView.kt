package com.talrerel.osmose.android.presentation.partchooser

import com.talrerel.osmose.android.activities.home.HomeSlidesFragment
import com.talrerel.osmose.android.e.listeners.HomePageShortcutListener
import com.talrerel.osmose.android.util.video.VideoFragment
import com.talrerel.osmose.android.util.views.PhotoPointSelectionListener
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.Company
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.HomeSlide
import java.io.Serializable

/**
 * Interface for home views.
 */
interface HomeView :
    HomePageShortcutListener, VideoFragment.VideoFragmentListener, PhotoPointSelectionListener {

    /** Shows the menu for a tab in the view. */
    fun showTab(panel: PanelView?)

    /** Displays [slide] focused by [focusType] on [panel]. */
    fun showSlide(panel: PanelView, slide: HomeSlide, focusType: HomeSlidesFragment.FocusType)

    /** Displays the [furniture]. */
    fun showFurniture(furniture: Furniture)

    /** Hides the menu for a tab in the view. */
    fun hideTab(panel: PanelView)

    /** Hides the [furniture]. */
    fun hideFurniture(furniture: Furniture)

    /** Refreshes the view. */
    fun refresh()

    /** Resets the view. */
    fun reset()

    /** Returns the current view state. */
    val state: HomeState

    /**
     * The brand style, which decides brand-specific home layout behaviour.
     */
    fun getStyle(): HomeStyle

    /** Clear the current selection. */
    fun clearSelection()

    /** Different styles for the home view (e.g. different brand). */
    enum class HomeStyle {
        CLASSIC, MAISONS_DU_MONDE, STRESSLESS_CONSUMERS, STRESSLESS_RETAILERS
    }

    /** Enum to refer to the possible types of data to display for the particular slide. */
    enum class BindingType {
        BOUND_CATEGORY,
        CATALOGS,
        INVISIBLE,
        MAIN_CATEGORIES,
        SLIDES,
        SPRINGBOARD
    }

    /**
     * Serializable, so every slide, category, catalog and company it holds must also be
     * serializable for the state to be saved.
     */
    class HomeState : Serializable {
        @JvmField var slides: MutableList<HomeSlide> = ArrayList()
        @JvmField var selectedSlide: HomeSlide? = null
        /**
         * Both states are val, so other code keeps a reference to them and updates them in place
         * through copyFrom or reset.
         */
        @JvmField val boundState = SlideState()
        @JvmField val pendingState = SlideState()
    }

    class SlideState : Serializable {
        init {
            // The property initializers below run after this block and set the same values, so the
            // block has no effect beyond them.
            reset()
        }

        var bindingType = BindingType.INVISIBLE
        @JvmField var category: Category? = null
        @JvmField var catalog: Catalog? = null
        @JvmField var company: Company? = null
        /**
         * Nullable, but reset and the initializer set it to "" instead of null.
         */
        @JvmField var label: String? = ""
        fun reset() {
            bindingType = BindingType.INVISIBLE
            category = null
            catalog = null
            company = null
            label = ""
        }

        /**
         * Copies references only. Category, catalog and company stay shared with origin, not
         * duplicated.
         */
        fun copyFrom(origin: SlideState) {
            reset()
            bindingType = origin.bindingType
            category = origin.category
            catalog = origin.catalog
            company = origin.company
            label = origin.label
        }
    }
}
