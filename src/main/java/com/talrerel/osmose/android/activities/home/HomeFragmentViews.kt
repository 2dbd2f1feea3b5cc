/*
 * Groups the home screen's views: a pager, a default background, a search button, and three child
 * components (buttons, popup and slider arrows) that attach and detach along with it. On attach,
 * the pager is set up by orientation. Outside landscape it runs vertically with a margin between
 * pages, and arrow animation stays on only in landscape when a resource flag allows it. On detach,
 * the page listener and the arrows are unhooked from the pager before the references are dropped.
 * Shared image request options live in the companion.
 */
package com.talrerel.osmose.android.activities.home

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.popup.ItemPopup
import com.talrerel.osmose.android.util.popup.PopupArrows
import com.talrerel.osmose.android.util.createRequestOptions
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.ViewComponent
import com.talrerel.osmose.android.util.views.layouts.FixedViewPager
import com.talrerel.osmose.core.util.PhotoStyle

class HomeFragmentViews : ViewComponent() {
    var pager: FixedViewPager? = null
        private set
    /**
     * Assigned from outside; onDetach removes it from the pager and then clears it.
     */
    var pageListener: ViewPager.OnPageChangeListener? = null

    var defaultBackground: TalrerelImageView? = null
        private set

    val buttons: HomeFragmentViewButtons = HomeFragmentViewButtons()
    val popup: ItemPopup = ItemPopup("HomeFragmentPopup")
    val sliderArrows: PopupArrows = PopupArrows(
        "HomeFragmentSliderArrows",
        R.id.fragment_home_next_icon, R.id.fragment_home_previous_icon
    )
    var searchButton: View? = null
        private set
    var searchButtonContainer: View? = null
        private set

    override fun onAttach(parent: View, bundle: Bundle?) {
        pager = parent.findViewById(R.id.fragment_home_photopager)
        // The page margin and vertical paging are used only when the screen is not in landscape.
        val enablePageTransitions = !isLandscape
        // Arrow animation stays enabled only in landscape when the resource allows it
        val disableCustomAnimation = enablePageTransitions || !getResources().getBoolean(
            R.bool.enable_home_page_arrows
        )
        pager!!.setVertical(enablePageTransitions)
        if (enablePageTransitions) {
            pager!!.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.home_pages_separator_size))
        }
        if (disableCustomAnimation) {
            pager!!.disableArrowAnimation()
        }
        // The arrows are attached first and then handed to the pager. onDetach reverses this,
        // clearing the pager's reference before detaching the arrows.
        sliderArrows.attach(parent, bundle)
        pager!!.setAlbumArrows(sliderArrows)

        defaultBackground = parent.findViewById(R.id.fragment_home_default_background)

        buttons.attach(parent, bundle)
        // The popup is attached to the details container rather than to the whole parent view.
        popup.attach(parent.findViewById(R.id.fragment_home_details_container), bundle)
        searchButton = parent.findViewById(R.id.fragment_home_search_button)
        searchButtonContainer = parent.findViewById(R.id.fragment_home_search_button_container)
    }

    override fun onDetach() {
        // pager may already be null here, in which case the removal is skipped.
        if (pageListener != null) {
            pager?.removeOnPageChangeListener(pageListener!!)
        }
        pageListener = null
        pager?.setAlbumArrows(null)
        sliderArrows.detach()
        pager = null

        defaultBackground = null

        buttons.detach()
        popup.detach()
        searchButton = null
        searchButtonContainer = null
    }

    companion object {
        /**
         * Center-crop request options with sizeMultiplier set to ResourceUtils.memoryScale, built
         * once and visible within the module.
         */
        internal val imageOptions = createRequestOptions(PhotoStyle.CENTER_CROP)
            .sizeMultiplier(ResourceUtils.memoryScale)
    }
}
