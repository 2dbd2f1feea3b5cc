/*
 * Runs the home tab: a slide pager, two drawers opened by a primary and a secondary button, a
 * search button and a popup for the furniture tied to a selected photo point. The HomeView
 * controller is looked up in onAttach and released in onDetach, and its state decides which
 * buttons show, what they are labelled and which child fragments fill each drawer. Work that needs
 * measured sizes waits in onCreateView until the layout has run. The drawer state lives on the
 * button holder as a small state machine and is saved in the bundle, as is the loaded furniture,
 * and a loaded photo point's furniture ends up either shown in the popup or reported back to the
 * controller as absent.
 */
package com.talrerel.osmose.android.activities.home

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.google.common.base.Optional
import com.talrerel.osmose.android.activities.CatalogActivity
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.activities.catalog.CatalogFragment
import com.talrerel.osmose.android.activities.home.HomeFragmentViewButtons.HomeFragmentState.DEFAULT_STATE
import com.talrerel.osmose.android.activities.home.HomeFragmentViewButtons.HomeFragmentState.DISPLAY_PRIMARY
import com.talrerel.osmose.android.activities.home.HomeFragmentViewButtons.HomeFragmentState.DISPLAY_SECONDARY
import com.talrerel.osmose.android.activities.home.HomeSlidesFragment.FocusType
import com.talrerel.osmose.android.adapters.HomeSlidesPagerAdapter
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType
import com.talrerel.osmose.android.presentation.partchooser.HomeView
import com.talrerel.osmose.android.presentation.partchooser.HomeView.BindingType
import com.talrerel.osmose.android.presentation.partchooser.PanelView
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.navigation.content.NavigationRequest.DisplayMode
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder
import com.talrerel.osmose.android.util.ViewUtils.AnimationMode
import com.talrerel.osmose.android.util.ViewUtils.AnimationType
import com.talrerel.osmose.android.util.popup.ItemPopup.FurnitureContent
import com.talrerel.osmose.android.util.popup.ItemPopup.ItemPopupListener
import com.talrerel.osmose.android.util.popup.ItemPopup.PopupContent
import com.talrerel.osmose.android.util.video.VideoFragment
import com.talrerel.osmose.android.util.views.FaqShowcase
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

/**
 * Home tab panel. It shows the slide pager, the primary and secondary button drawers and the
 * photo-point furniture popup, and it forwards user actions to the HomeView.
 */
class HomeFragment : BaseFragment(), PanelView, ItemPopupListener {
    /**
     * Holds the inflated views; it counts as attached only between attach in onCreateView and
     * detach in onDestroyView, so view work elsewhere checks isAttached first.
     */
    private val viewHolder = HomeFragmentViews()

    /**
     * Set in onAttach and cleared in onDetach; most methods dereference it with !!, so they must
     * only run while the fragment is attached.
     */
    private var homeController: HomeView? = null

    /**
     * Furniture loaded for the current photo point. It is absent while a load is running, after a
     * failed load and when nothing is selected, and it survives recreation through
     * BUNDLE_CURRENT_FURNITURE.
     */
    private var currentFurniture: Optional<Furniture> = Optional.absent()

    /**
     * Created once in onCreate, so it outlives view recreation; the pager, slide selection and
     * navigateBack all read it.
     */
    private var pagerAdapter: HomeSlidesPagerAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        homeController = controller.getController(ControllerType.HOME) as HomeView
        if (homeController == null) {
            val name = activity!!.localClassName
            throw ClassCastException("$name must implement HomeView")
        }
        // Registers this fragment as the visible tab and as the photo-point callback; onDetach
        // undoes both, so the two calls stay paired.
        homeController!!.showTab(this)
        homeController!!.addPhotoPointCallback(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The furniture is restored only on recreation; a fresh fragment starts with it absent.
        if (savedInstanceState != null) {
            currentFurniture = Optional.fromNullable(
                savedInstanceState.getSerializable(BUNDLE_CURRENT_FURNITURE) as Furniture?
            )
        }
        pagerAdapter = HomeSlidesPagerAdapter(childFragmentManager)
        // The scale is fixed once per fragment instance: 1.0 in landscape, 0.44 in portrait.
        pagerAdapter!!.setScale(if (landscape) 1.0f else 0.44f)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only present furniture is written, so on restore a missing key reads as null and becomes
        // absent.
        if (currentFurniture.isPresent) {
            outState.putSerializable(BUNDLE_CURRENT_FURNITURE, currentFurniture.get())
        }
        // Drawer, popup and arrow state exist only while views are attached, so nothing
        // view-related is saved once onDestroyView has run.
        if (viewHolder.isAttached) {
            val buttons = viewHolder.buttons
            if (buttons.isAttached) {
                outState.putSerializable(HOME_FRAGMENT_NAVIGATION_STATE_TAG, buttons.state)
            }
            viewHolder.popup.saveState(outState)
            viewHolder.sliderArrows.saveState(outState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_home, container, false).apply {
        // The saved bundle goes to the holder so it can restore view state before the listeners
        // below read buttons.state.
        viewHolder.attach(this, savedInstanceState)

        val fragmentBinder = viewHolder.buttons

        // In landscape the primary container takes the springboard width when the primary binding
        // is SPRINGBOARD, and the standard width otherwise. The secondary container always takes
        // the standard width. In portrait both stretch to the parent.
        val constraint = homeController!!.state.boundState.bindingType
        val constraintWidth = if (constraint === BindingType.SPRINGBOARD) {
            R.dimen.home_containers_width_springboard
        } else {
            R.dimen.home_containers_width
        }
        if (fragmentBinder.isLandscape) {
            fragmentBinder.primaryContainer!!.layoutParams.width =
                fragmentBinder.resources.getDimensionPixelOffset(constraintWidth)
            fragmentBinder.secondaryContainer!!.layoutParams.width =
                fragmentBinder.resources.getDimensionPixelOffset(R.dimen.home_containers_width)
        } else {
            fragmentBinder.primaryContainer!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            fragmentBinder.secondaryContainer!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Tapping the dim overlay closes whichever drawer is open.
        viewHolder.buttons.dim!!.setOnClickListener {
            viewHolder.buttons.dismissDisplayed(AnimationMode.ANIMATE)
        }

        // Keeps up to three pages on each side of the current one alive in the pager.
        viewHolder.pager!!.offscreenPageLimit = 3
        viewHolder.pager!!.setAdapter(pagerAdapter)

        val state = homeController!!.state

        // The primary button follows boundState and the secondary follows pendingState; a binding
        // of INVISIBLE removes that button.
        val hasPrimaryButton = state.boundState.bindingType != BindingType.INVISIBLE
        val hasSecondaryButton = state.pendingState.bindingType != BindingType.INVISIBLE

        // In portrait the button row gets a weightSum of 2 when both buttons exist and 1
        // otherwise, so one button can fill the row on its own.
        if (!landscape) {
            (fragmentBinder.primaryButtonRoot as LinearLayout)
                .weightSum = (if (hasPrimaryButton && hasSecondaryButton) 2 else 1).toFloat()
        }
        viewHolder.buttons.primaryButton!!.isEnabled = hasPrimaryButton
        viewHolder.buttons.primaryButton!!.visibility =
            if (hasPrimaryButton) View.VISIBLE else View.GONE
        viewHolder.buttons.primaryButton!!.text = state.boundState.label
        // The primary click cycles the drawer state. From DEFAULT it opens the primary drawer and
        // dims; from DISPLAY_SECONDARY it swaps drawers, leaving the dim on; from DISPLAY_PRIMARY
        // it closes and undims. With no primary button the listener is null.
        viewHolder.buttons.primaryButton!!.setOnClickListener(
            if (hasPrimaryButton) {
                View.OnClickListener {
                    when (viewHolder.buttons.state) {
                        DEFAULT_STATE -> {
                            viewHolder.buttons.showPrimary(AnimationMode.ANIMATE)
                            viewHolder.buttons.animateDim(true, AnimationMode.ANIMATE)
                            viewHolder.buttons.state = DISPLAY_PRIMARY
                        }
                        DISPLAY_SECONDARY -> {
                            viewHolder.buttons.hideSecondary(AnimationMode.ANIMATE)
                            viewHolder.buttons.showPrimary(AnimationMode.ANIMATE)
                            viewHolder.buttons.state = DISPLAY_PRIMARY
                        }
                        DISPLAY_PRIMARY -> {
                            viewHolder.buttons.hidePrimary(AnimationMode.ANIMATE)
                            viewHolder.buttons.animateDim(false, AnimationMode.ANIMATE)
                            viewHolder.buttons.state = DEFAULT_STATE
                        }
                    }
                }
            } else {
                null
            }
        )

        viewHolder.buttons.secondaryButton!!.isEnabled = hasSecondaryButton
        viewHolder.buttons.secondaryButton!!.visibility =
            if (hasSecondaryButton) View.VISIBLE else View.GONE
        viewHolder.buttons.secondaryButton!!.text = state.pendingState.label
        // Mirrors the primary listener with the roles swapped: from DISPLAY_PRIMARY it swaps to
        // the secondary drawer, and from DISPLAY_SECONDARY it closes and undims.
        viewHolder.buttons.secondaryButton!!.setOnClickListener(
            if (hasSecondaryButton) {
                View.OnClickListener {
                    when (viewHolder.buttons.state) {
                        DEFAULT_STATE -> {
                            viewHolder.buttons.showSecondary(AnimationMode.ANIMATE)
                            viewHolder.buttons.animateDim(true, AnimationMode.ANIMATE)
                            viewHolder.buttons.state = DISPLAY_SECONDARY
                        }
                        DISPLAY_PRIMARY -> {
                            viewHolder.buttons.hidePrimary(AnimationMode.ANIMATE)
                            viewHolder.buttons.showSecondary(AnimationMode.ANIMATE)
                            viewHolder.buttons.state = DISPLAY_SECONDARY
                        }
                        DISPLAY_SECONDARY -> {
                            viewHolder.buttons.hideSecondary(AnimationMode.ANIMATE)
                            viewHolder.buttons.animateDim(false, AnimationMode.ANIMATE)
                            viewHolder.buttons.state = DEFAULT_STATE
                        }
                    }
                }
            } else {
                null
            }
        )

        val isEnabledInResources = this@HomeFragment.resources.getBoolean(R.bool.enable_home_search_button)
        // The button starts GONE and stays so unless the resource flag enables it.
        viewHolder.searchButton!!.visibility = View.GONE
        if (isEnabledInResources) {
            // Sets the start pose first, transparent and moved instantly to the right, so that the
            // two delayed 400 ms animations fade it in and slide it back from the side together.
            viewHolder.searchButton!!.alpha = 0.0f
            AnimationBuilder.create(viewHolder.searchButton, AnimationType.TO_THE_RIGHT)
                .setMode(AnimationMode.INSTANT)
                .start()
            AnimationBuilder.create(viewHolder.searchButton, AnimationType.ALPHA_IN)
                .delayed()
                .setDuration(400L)
                .start()
            AnimationBuilder.create(viewHolder.searchButton, AnimationType.FROM_SIDE_HORIZONTAL)
                .delayed()
                .setDuration(400L)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()

            // Opens the catalog activity on search results.
            viewHolder.searchButton!!.setOnClickListener {
                startActivity(
                    CatalogActivity.createIntent(
                        activity,
                        NavigationRequest.forSearchResults()
                    )
                )
            }
        }

        // This block needs measured heights, so it waits for layout. It bails out if the view was
        // destroyed or the fragment stopped before layout finished.
        ViewUtils.runWhenLaidOut(this) {
            if (!viewHolder.isAttached || !isStarted) return@runWhenLaidOut
            // The page listener is added only here, after layout, and is kept on the holder.
            viewHolder.pageListener = PageChangeListener()
            viewHolder.pager!!.addOnPageChangeListener(viewHolder.pageListener!!)

            // Reapplies the restored drawer state instantly, with no animation, so a recreated
            // screen opens exactly as it was left.
            when (viewHolder.buttons.state) {
                DEFAULT_STATE -> {
                    viewHolder.buttons.hidePrimary(AnimationMode.INSTANT)
                    viewHolder.buttons.hideSecondary(AnimationMode.INSTANT)
                    viewHolder.buttons.animateDim(false, AnimationMode.INSTANT)
                }

                DISPLAY_PRIMARY -> {
                    viewHolder.buttons.showPrimary(AnimationMode.INSTANT)
                    viewHolder.buttons.hideSecondary(AnimationMode.INSTANT)
                    viewHolder.buttons.animateDim(true, AnimationMode.INSTANT)
                }

                DISPLAY_SECONDARY -> {
                    viewHolder.buttons.showSecondary(AnimationMode.INSTANT)
                    viewHolder.buttons.hidePrimary(AnimationMode.INSTANT)
                    viewHolder.buttons.animateDim(true, AnimationMode.INSTANT)
                }
            }

            // In portrait the pager gets bottom padding equal to the button height so slides end
            // above the button row. The search button always sits that height plus a margin above
            // the bottom; for example, 120 px plus a 16 px margin gives 136 px.
            val buttonHeight = viewHolder.buttons.getButtonHeight()
            if (!viewHolder.isLandscape) {
                val pager = viewHolder.pager!!
                pager.setPadding(pager.paddingLeft, pager.paddingTop, pager.paddingRight, buttonHeight)
            }

            val layoutParams = viewHolder.searchButtonContainer!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = buttonHeight +
                viewHolder.resources.getDimensionPixelOffset(R.dimen.home_search_button_bottom_margin)

            viewHolder.popup.onLoaded()

            // Runs last, after the button height is known, because child fragments are sized from
            // it.
            setupFragments(savedInstanceState)
        }
    }

    override fun onStart() {
        super.onStart()
        // Slides are pushed to the adapter every time the fragment starts.
        pagerAdapter!!.setSlides(homeController!!.state.slides)
    }

    override fun showNavigationHelp() {
        super.showNavigationHelp()
        homeController!!.clearSelection()
    }

    override fun onDestroyView() {
        // Detaches the holder before super, so view references are dropped while the views still
        // exist.
        viewHolder.detach()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Uses a safe call, so a second onDetach or a failed onAttach leaves nothing to
        // unregister.
        homeController?.let {
            it.hideTab(this)
            it.removePhotoPointCallback(this)
        }
        homeController = null
        super.onDetach()
    }

    /**
     * Back handling: first close an open drawer, then close the popup and tell the controller no
     * photo point is selected, and otherwise try to go back to the first slide. It returns false
     * only when nothing changed.
     */
    override fun onBackPressed(): Boolean = when {
        viewHolder.buttons.dismissDisplayed(AnimationMode.ANIMATE) -> {
            true
        }

        viewHolder.popup.hide(AnimationMode.ANIMATE) -> {
            homeController!!.onPhotoPointsUpdated(Optional.of(this), Optional.absent())
            true
        }

        else -> {
            navigateBack()
        }
    }

    /*
     * Panel protocol
     */
    override fun loadSlides() {
        pagerAdapter!!.setSlides(homeController!!.state.slides)
        // An empty adapter shows the default background instead of the pager. Otherwise the pager
        // is shown again and resynced if its view exists.
        if (pagerAdapter!!.count <= 0) {
            updateBackground(true)
        } else {
            updateBackground(false)
            if (viewHolder.isAttached) {
                viewHolder.pager!!.syncPosition()
            }
        }
    }

    override fun selectCurrentSlide(type: FocusType) {
        // Only GIVE_FOCUS closes open drawers; other focus types just move the pager.
        if (type == FocusType.GIVE_FOCUS) {
            viewHolder.buttons.dismissDisplayed(AnimationMode.ANIMATE)
        }

        val slide = homeController!!.state.selectedSlide
        // With no selected slide the pager stays where it is.
        slide?.let {
            viewHolder.pager!!.currentItem = pagerAdapter!!.indexOfSlide(slide)
        }
    }

    override fun onHomeLoaded() {
        // Ignored when there is no view.
        if (viewHolder.isAttached) {
            viewHolder.pager!!.onPrevious()
        }
    }

    /**
     * PhotoPointCallback
     */
    override fun onPhotoPointChanged(poi: Optional<PhotoPointOfInformation>) {
        if (poi.isPresent) {
            // Clears the old furniture before loading, so a stale item is not shown if the new
            // load fails.
            currentFurniture = Optional.absent()
            val ids = ArrayList<Long>().apply { add(poi.get().furnitureId.toLong()) }
            // Every load uses the one FURNITURE key, so a new photo point replaces the previous
            // subscription. Success stores the item. An error closes the popup, tells the
            // controller and reports silently with both ids. Completion after success calls
            // showCurrentFurniture.
            session.replaceSubscription(ItemType.FURNITURE,
                DataLayer.Accessors.furnitures()
                    .getFurnituresByIds(ids)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        currentFurniture = Optional.fromNullable(it as Furniture)
                    }, Consumer {
                        currentFurniture = Optional.absent()
                        // Close popup request
                        homeController!!.onPhotoPointsUpdated(Optional.of(this), Optional.absent())
                        viewHolder.popup.hide(AnimationMode.ANIMATE)
                        controller.onReport(
                            ErrorReport.silent(it as Throwable)
                                .addNote("PhotoPOI : " + poi.get().id)
                                .addNote("Furniture : " + poi.get().furnitureId)
                                .report
                        )
                    }, Action {
                        showCurrentFurniture()
                    })
            )
        } else {
            // An absent photo point just closes the popup.
            viewHolder.popup.hide(AnimationMode.ANIMATE)
        }
    }

    override fun onHomeUnloaded() {
        // Its Boolean result is ignored here.
        navigateBack()
    }

    /**
     * Jumps to the first slide and reports whether that moved the pager. On page 3 it sets 0 and
     * returns true; already on 0, or with no slides, it returns false so back can propagate.
     */
    private fun navigateBack(): Boolean = if (pagerAdapter!!.count > 0) {
        val pagerPosition = viewHolder.pager!!.currentItem
        viewHolder.pager!!.currentItem = 0
        pagerPosition != 0
    } else {
        false
    }

    override fun showShowcase(key: Any): Boolean {
        // When no tutorial video URL is found, the key falls through the other checks to super.
        if ("HOME_SCREEN_VIDEO_ID" == key) {
            val videoUrl = VideoFragment.findTutorialVideoUrl(context)
            if (videoUrl.isPresent) {
                VideoFragment.show(
                    fragmentManager!!,
                    controller.overlayContainer,
                    videoUrl.get()
                )
                return true
            }
        }

        // Picks the showcase anchor. It uses the secondary button when the resource flag and the
        // version both allow it. Otherwise, if the version hides the primary button, there is no
        // anchor and the text says there is no catalog. Otherwise it anchors on the primary
        // button.
        if ("HOME_SCREEN_CATALOG_ID" == key) {
            val displaySecondary = resources.getBoolean(R.bool.home_help_on_secondary_button)
            var view: View? = null
            val resId: Int
            if (displaySecondary && DataLayer.Accessors.version().getVersion().displaySecondaryButton) {
                view = viewHolder.buttons.secondaryButton
                resId = R.string.showcase_home_catalog
            } else if (!DataLayer.Accessors.version().getVersion().displayPrimaryButton) {
                resId = R.string.showcase_home_nocatalog
            } else {
                view = viewHolder.buttons.primaryButton
                resId = R.string.showcase_home_catalog
            }

            // With an anchor the catalog layout and text are used; without one, the no-catalog
            // layout with the chosen text.
            if (view != null) {
                FaqShowcase.show(
                    activity,
                    Optional.of(view),
                    R.layout.showcase_home_catalog,
                    R.string.showcase_home_catalog,
                    "HOME_SCREEN_CATALOG_ID"
                )
            } else {
                FaqShowcase.show(
                    activity,
                    Optional.absent(),
                    R.layout.showcase_home_nocatalog,
                    resId,
                    "HOME_SCREEN_CATALOG_ID"
                )
            }
            return true
        }

        if ("HOME_SCREEN_DRAWER_ID" == key) {
            FaqShowcase.show(
                activity,
                Optional.of(controller.drawerView()),
                R.layout.showcase_home_drawer,
                R.string.showcase_home_drawer,
                "HOME_SCREEN_DRAWER_ID"
            )
            return true
        }

        return super.showShowcase(key)
    }

    /**
     * ViewPager -> Background
     */
    private fun updateBackground(showEmptyVersion: Boolean) {
        if (viewHolder.isAttached) {
            val defaultBackground = viewHolder.defaultBackground
            if (showEmptyVersion == (defaultBackground!!.visibility == View.GONE)) {
                viewHolder.pager!!.visibility = if (showEmptyVersion) View.GONE else View.VISIBLE
                viewHolder.defaultBackground!!.visibility =
                    if (showEmptyVersion) View.VISIBLE else View.GONE
                if (showEmptyVersion) {
                    viewHolder.defaultBackground!!.set(
                        Glide.with(viewHolder.defaultBackground!!.context)
                            .load(R.drawable.default_background_home)
                            .apply(HomeFragmentViews.imageOptions)
                    )
                }
            }
        }
    }

    override fun onInfosClicked(item: PopupContent) {
        // The cast holds because showCurrentFurniture only ever puts FurnitureContent in the
        // popup; other content would throw ClassCastException.
        homeController!!.showFurniture((item as FurnitureContent).furniture)
    }

    override fun onVisualizeClicked(item: PopupContent) {
        homeController!!.hideFurniture((item as FurnitureContent).furniture)
    }

    override fun onClose() {
        // Unlike the other close paths, it passes absent for both arguments instead of this
        // fragment.
        homeController!!.onPhotoPointsUpdated(Optional.absent(), Optional.absent())
    }

    /**
     * Used only as the key for the furniture subscription.
     */
    private enum class ItemType {
        FURNITURE
    }

    /**
     * Page view listener
     */
    private inner class PageChangeListener : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            onSlidePageSelected(position)
        }
    }

    private fun onSlidePageSelected(position: Int) {
        // Checks both fields for null, since the listener can fire when the adapter or controller
        // is missing.
        if (pagerAdapter != null && homeController != null) {
            // SILENT focus is passed, so selectCurrentSlide leaves the drawers as they are if the
            // controller calls it back with that type.
            homeController!!.showSlide(
                this,
                pagerAdapter!!.getSlide(position),
                FocusType.SILENT
            )
        }
    }

    private fun setupFragments(savedInstanceState: Bundle?) {
        // Child fragments are added only on first creation; after recreation the child fragment
        // manager already holds them, and adding again would duplicate them.
        if (savedInstanceState == null) {
            val cellWidth = viewHolder.buttons.getButtonHeight()

            val constraint = homeController!!.state.boundState.bindingType
            // Maps the primary binding to a display mode: CATALOGS lists catalogs, MAIN_CATEGORIES
            // and BOUND_CATEGORY list direct children, and SPRINGBOARD uses springboard mode.
            // BOUND_CATEGORY requires a non-null category, which !! enforces, while SPRINGBOARD
            // accepts a missing one. Other bindings leave the container empty.
            val primaryContainer: Fragment? = when (constraint) {
                BindingType.CATALOGS -> {
                    CatalogFragment.newInstance(
                        cellWidth,
                        ControllerType.CATALOG_IN_HOME_PRIMARY,
                        NavigationRequest(
                            homeController!!.state.boundState.catalog,
                            homeController!!.state.boundState.company,
                            DisplayMode.CATALOGS
                        )
                    )
                }

                BindingType.MAIN_CATEGORIES -> {
                    CatalogFragment.newInstance(
                        cellWidth,
                        ControllerType.CATALOG_IN_HOME_PRIMARY,
                        NavigationRequest(
                            homeController!!.state.boundState.catalog,
                            homeController!!.state.boundState.company,
                            DisplayMode.DIRECT_CHILDREN
                        )
                    )
                }

                BindingType.BOUND_CATEGORY -> {
                    CatalogFragment.newInstance(
                        cellWidth,
                        ControllerType.CATALOG_IN_HOME_PRIMARY,
                        NavigationRequest(
                            homeController!!.state.boundState.catalog,
                            homeController!!.state.boundState.company,
                            Optional.of(homeController!!.state.boundState.category!!),
                            DisplayMode.DIRECT_CHILDREN
                        )
                    )
                }

                BindingType.SPRINGBOARD -> {
                    CatalogFragment.newInstance(
                        cellWidth,
                        ControllerType.CATALOG_IN_HOME_PRIMARY,
                        NavigationRequest(
                            homeController!!.state.boundState.catalog,
                            homeController!!.state.boundState.company,
                            Optional.fromNullable(homeController!!.state.boundState.category),
                            DisplayMode.SPRINGBOARD
                        )
                    )
                }

                else -> {
                    // NOOP
                    null
                }
            }

            primaryContainer?.let {
                // Add the primary fragment to the UI
                childFragmentManager
                    .beginTransaction()
                    .add(
                        R.id.fragment_home_primary_container,
                        primaryContainer
                    )
                    .commit()
            }

            // The secondary drawer holds either the slides fragment or a bound category's
            // children; BOUND_CATEGORY again requires a category.
            val secondaryContainer: Fragment? = when (homeController!!.state.pendingState.bindingType) {
                BindingType.SLIDES -> {
                    HomeSlidesFragment.newInstance(cellWidth)
                }

                BindingType.BOUND_CATEGORY -> {
                    CatalogFragment.newInstance(
                        cellWidth,
                        ControllerType.CATALOG_IN_HOME_SECONDARY,
                        NavigationRequest(
                            homeController!!.state.pendingState.catalog,
                            homeController!!.state.pendingState.company,
                            Optional.of(homeController!!.state.pendingState.category!!),
                            DisplayMode.DIRECT_CHILDREN
                        )
                    )
                }

                else -> {
                    // NOOP
                    null
                }
            }

            secondaryContainer?.let {
                // Add the secondary fragment to the UI
                childFragmentManager
                    .beginTransaction()
                    .add(
                        R.id.fragment_home_secondary_container,
                        secondaryContainer
                    )
                    .commit()
            }
        }
    }

    private fun showCurrentFurniture() {
        // Present furniture opens the popup with animation. When it is absent, for example after a
        // load that completed with no item, the controller is told there is no photo point so its
        // selection clears.
        if (currentFurniture.isPresent) {
            viewHolder.popup.show(
                this,
                FurnitureContent(currentFurniture.get()!!),
                AnimationMode.ANIMATE
            )
        } else {
            homeController!!.onPhotoPointsUpdated(Optional.of(this), Optional.absent())
        }
    }

    /**
     * Bundle keys for the drawer state and the loaded furniture.
     */
    companion object {
        private const val HOME_FRAGMENT_NAVIGATION_STATE_TAG =
            "HOME_FRAGMENT_NAVIGATION_STATE_TAG"
        private const val BUNDLE_CURRENT_FURNITURE = "CURRENT_FURNITURE_TAG"
    }
}
