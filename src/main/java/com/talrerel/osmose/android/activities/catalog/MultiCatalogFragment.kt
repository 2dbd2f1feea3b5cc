/*
 * Hosts a tabbed catalog panel inside the visualization screen and shows one child CatalogFragment
 * for the current tab of a shared MultiCatalog controller. The controller is looked up in
 * onAttach, used throughout the view's life and released in onDetach, so every view method depends
 * on that order. The fragment registers itself as the controller's TabsListener, so
 * availableTabsChange and refreshTabs drive button visibility and content changes. Tab buttons
 * only write currentTab; the child fragment is swapped in showCatalog, which runs on view creation
 * and on refreshTabs.
 */
package com.talrerel.osmose.android.activities.catalog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talrerel.osmose.android.activities.VisualizationActivity
import com.talrerel.osmose.android.activities.chooser.MultiCatalog
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType
import com.talrerel.osmose.android.presentation.partchooser.catalog.TabType
import com.talrerel.osmose.android.presentation.partchooser.catalog.TabsListener
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.sealy.R

class MultiCatalogFragment : BaseFragment(), TabsListener {

    private val views = MultiCatalogViews()

    private var multiCatalog: MultiCatalog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A controller of the wrong type fails in the cast itself; a null result reaches the
        // explicit throw below.
        multiCatalog = controller.getController(targetedController) as MultiCatalog?

        if (multiCatalog == null) {
            throw ClassCastException("${activity!!.localClassName} must implement MultiCatalogController")
        }

        // When this resource flag is set, every attach forces the catalog tab, discarding the tab
        // chosen earlier.
        if (resources.getBoolean(R.bool.configurator_catalog_reset_on_open)) {
            multiCatalog!!.currentTab = TabType.CATALOG
        }

        // Registered only while attached; onDetach removes it again so the controller never calls
        // back into a detached fragment.
        multiCatalog!!.controllers.controllers.add(this)

        arguments?.let {
            // A fragment created without a request clears any previously stored collection item.
            // The COLLECTION tab later reads this with !!, so it must be non-null whenever that
            // tab is current.
            multiCatalog!!.collectionItem = if (it.containsKey(COLLECTION_ITEM_KEY)) it.getSerializable(COLLECTION_ITEM_KEY) as NavigationRequest else null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_multi_catalog, container, false)

        views.attach(view, savedInstanceState)

        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        // Fullscreen mode fills the parent; otherwise the panel gets the fixed catalog width from
        // resources.
        layoutParams.width = if (multiCatalog!!.fullscreen)
            FrameLayout.LayoutParams.MATCH_PARENT
        else
            resources.getDimensionPixelOffset(R.dimen.visualization_catalog_width)

        views.buttonsByTab.forEach { tab ->
            tab.value.setOnClickListener(CatalogButtonListener(tab.key, this))
        }

        // The top navigation flag decides which view is passed as the anchor: the content
        // container or the bottom divider.
        VisualizationActivity.configureBackToToolbox(
            view,
            if (resources.getBoolean(R.bool.enable_configurator_catalog_top_navigation)) views.container else views.bottomDivider,
            multiCatalog!!.fullscreen
        )

        // Replays each enabled tab as "added" so its button becomes visible; buttons of other tabs
        // keep their layout visibility.
        multiCatalog?.enabledTabs?.forEach { tab ->
            availableTabsChange(
                tab,
                null
            )
        }

        // Initial content is shown without the tab-switch animation.
        showCatalog(false)

        return view
    }

    override fun onDestroyView() {
        views.detach()
        super.onDestroyView()
    }

    override fun onDetach() {
        multiCatalog?.let { it.controllers.controllers.remove(this) }
        multiCatalog = null
        super.onDetach()
    }

    override fun availableTabsChange(
        added: TabType?,
        removed: TabType?
    ) {
        // weightSum equals the number of enabled tabs, so with 3 tabs each visible button gets one
        // third of the bar. With 0 or 1 tab, the bar and both dividers are hidden.
        postIfVisible(views) {
            added?.let { views.buttonsByTab[it]?.visibility = View.VISIBLE }
            removed?.let { views.buttonsByTab[removed]?.visibility = View.GONE }

            val visibility: Int
            val size = multiCatalog!!.enabledTabs.size
            views.buttons!!.weightSum = size.toFloat()
            if (size > 1) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }

            views.divider!!.visibility = visibility
            views.buttons!!.visibility = visibility
            views.bottomDivider!!.visibility = visibility
        }
    }

    override fun refreshTabs() {
        showCatalog(true)
    }

    private fun showCatalog(animated: Boolean) {
        postIfVisible(views) {
            multiCatalog?.currentTab?.let {
                // A new CatalogFragment is built on each call and replaces whatever the container
                // held.
                val fragment = when (it) {
                    TabType.CATALOG ->
                        CatalogFragment.newInstance(ControllerType.CATALOG_IN_VISUALIZATION, NavigationRequest.forSpringboard(context))
                    TabType.COLLECTION ->
                        CatalogFragment.newInstance(ControllerType.COLLECTION_IN_VISUALIZATION, multiCatalog!!.collectionItem!!)
                    TabType.BOOKMARKS ->
                        CatalogFragment.newInstance(ControllerType.BOOKMARKS_IN_VISUALIZATION, NavigationRequest.forBookmarks())
                }

                childFragmentManager.beginTransaction().apply {
                    if (animated) {
                        // The pair supplies the enter and exit animations used only for
                        // user-driven tab switches.
                        setCustomAnimations(multiCatalog!!.tabAnimations.first, multiCatalog!!.tabAnimations.second)
                    }

                    replace(views.container!!.id, fragment).commit()
                }
            }

            // Marks only the current tab's button as activated; if currentTab is null, no content
            // is replaced and all buttons are deactivated.
            views.buttonsByTab.forEach { entry -> entry.value.isActivated = (entry.key == multiCatalog?.currentTab) }
        }
    }

    private class CatalogButtonListener(private val tab: TabType, private val fragment: MultiCatalogFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            // Does nothing once the fragment is detached, because multiCatalog is then null.
            fragment.multiCatalog?.currentTab = tab
        }
    }

    companion object {
        private const val COLLECTION_ITEM_KEY = "COLLECTION_ITEM_KEY"

        @JvmStatic
        fun newInstance(
            targetController: ControllerType,
            navigationRequest: NavigationRequest?
        ): MultiCatalogFragment {
            return MultiCatalogFragment().also {
                val arguments = Bundle().also { bundle ->
                    putFragmentArguments(
                        bundle,
                        if (targetController.isInDrawer) OpeningMode.DRAWER else OpeningMode.NORMAL,
                        targetController
                    )
                    // The request is stored only when present, which lets onAttach tell "no
                    // request" from a stored one.
                    if (navigationRequest != null) {
                        bundle.putSerializable(COLLECTION_ITEM_KEY, navigationRequest)
                    }
                }
                it.arguments = arguments
            }
        }
    }
}
