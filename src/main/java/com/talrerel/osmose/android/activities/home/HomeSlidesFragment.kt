/*
 * A tab fragment that lists home slides in a RecyclerView with single selection. On attach it
 * fetches the HOME controller and registers itself as a tab, and on detach it unregisters. Each
 * onStart rebuilds the list from the controller's state, adds a blank padding item taken from the
 * arguments, and re-marks the controller's selected slide. Tapping a slide selects it locally and
 * asks the controller to show it with focus. After a collapse, the current selection is re-applied
 * while the fragment is resumed.
 */
package com.talrerel.osmose.android.activities.home

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.adapters.HomeSlidesAdapter
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.HomeView
import com.talrerel.osmose.android.presentation.partchooser.PanelView
import com.talrerel.osmose.android.e.listeners.HomeSlideListener
import com.talrerel.osmose.android.util.recycler.RecyclerActionMode
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder
import com.talrerel.osmose.android.util.recycler.SelectableAdapter
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.core.model.objects.server.HomeSlide
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation

class HomeSlidesFragment : BaseFragment(), PanelView, HomeSlideListener, SelectableAdapter.CollapseListener {
    private var adapter: HomeSlidesAdapter? = null
    /**
     * Single-selection tracker over the adapter, created in onCreate right after the adapter.
     */
    private var selection: RecyclerActionMode<HomeSlidesAdapter.HomeSlideItem>? = null
    private var homeController: HomeView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        homeController = controller.getController(ActivityType.ControllerType.HOME) as HomeView

        // A null result means the host activity provides no HomeView.
        if (homeController == null) {
            throw ClassCastException(activity!!.localClassName + " must implement HomeView")
        }
        // Registers this fragment as a tab with the controller; onDetach calls hideTab before
        // dropping the reference.
        homeController!!.showTab(this)
    }

    override fun onDetach() {
        if (homeController != null) {
            homeController!!.hideTab(this)
        }
        homeController = null
        super.onDetach()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The adapter is created in onCreate, so it exists before onCreateView passes it to the
        // builder. This fragment registers as its listener.
        adapter = HomeSlidesAdapter(this)
        adapter!!.addListener(this)
        // The adapter is wrapped as a SelectableAdapter through an unchecked cast.
        @Suppress("UNCHECKED_CAST")
        selection = RecyclerActionMode(adapter as SelectableAdapter<HomeSlidesAdapter.HomeSlideItem>, RecyclerActionMode.SelectionMode.SINGLE_SELECTION)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_home_slides_grid, group, false)
        val recycler = v.findViewById<RecyclerView>(R.id.fragment_home_slides_recycler)!!
        recycler.setHasFixedSize(true)
        // Uses one column normally and two in landscape. The spacer size comes from a dimension
        // resource, this fragment is the state listener, and the empty view is set as the
        // placeholder.
        val builder = RecyclerBuilder.create(recycler, adapter, 1).setSpanCount(if (landscape) 2 else 1).addSpacer(resources.getDimensionPixelOffset(R.dimen.homeslides_recyclers_itemsmargin)).setStateListener(this).setPlaceholderView(v.findViewById(R.id.fragment_home_slides_empty))
        registerRecyclerItem(builder)
        return v
    }

    override fun onStart() {
        super.onStart()
        // Slides are reloaded on every start, so changes made to the controller's state while the
        // fragment was stopped appear when the tab returns.
        loadSlides()
    }

    override fun loadSlides() {
        val slideItems = Lists.newArrayList<HomeSlidesAdapter.HomeSlideItem>()
        // Builds one item per slide, in the order of the controller's state.
        for (slide in homeController!!.state.slides) {
            slideItems.add(adapter!!.createItem(slide))
        }

        val args = arguments
        // The padding item is added only when there is at least one slide and the padding argument
        // is positive. For example, 3 slides with padding 96 give 4 items, the last built by
        // createEmptyItem(96); 0 slides give an empty list.
        if (!slideItems.isEmpty() && args != null) {
            val padding = args.getInt("HOME_SLIDES_PADDING_TAG", 0)
            if (padding > 0) {
                slideItems.add(adapter!!.createEmptyItem(padding))
            }
        }
        adapter!!.setItems(slideItems)
        // Selection is re-applied after setItems, with FocusType.SILENT.
        selectCurrentSlide(FocusType.SILENT)
    }

    /**
     * Mirrors the controller's selected slide. It clears the selection when none is selected, and
     * otherwise selects a freshly built item for it through onItemLongClick.
     */
    override fun selectCurrentSlide(type: FocusType) {
        val current = homeController!!.state.selectedSlide
        if (current == null) {
            selection!!.clearSelection()
        } else {
            selection!!.onItemLongClick(adapter!!.createItem(current))
        }
    }

    override fun onHomeSlideSelected(slide: HomeSlide) {
        // The tapped slide is marked locally before the controller is asked to show it with
        // GIVE_FOCUS.
        selection!!.onItemClick(adapter!!.createItem(slide))
        if (homeController != null) {
            homeController!!.showSlide(this, slide, FocusType.GIVE_FOCUS)
        }
    }

    override fun onCollapsed() {
        // The controller's selection is re-applied after a collapse only while this fragment is
        // resumed.
        if (isResumed) {
            selectCurrentSlide(FocusType.SILENT)
        }
    }

    /**
     * This tab ignores point-of-information changes and home load or unload events.
     */
    override fun onPhotoPointChanged(poi: Optional<PhotoPointOfInformation>) {}

    override fun onHomeLoaded() {}

    override fun onHomeUnloaded() {}

    enum class FocusType {
        SILENT,
        GIVE_FOCUS
    }

    companion object {
        /** A slides tab whose list ends with a blank item of the given size (the home buttons' height). */
        fun newInstance(padding: Int): HomeSlidesFragment {
            val fragment = HomeSlidesFragment()
            // The padding travels in the fragment arguments under the key that loadSlides reads,
            // so it is kept when the fragment is recreated.
            fragment.arguments = Bundle().apply { putInt("HOME_SLIDES_PADDING_TAG", padding) }
            return fragment
        }
    }
}
