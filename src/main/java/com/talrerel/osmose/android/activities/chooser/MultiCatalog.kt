/*
 * Tracks which catalog tabs are enabled and which is current, and notifies the registered
 * TabsListeners when either changes. CATALOG is always added on attach, BOOKMARKS when the model
 * configuration enables it, and COLLECTION appears or disappears as collectionItem becomes
 * non-null or null. Changing currentTab also chooses the slide animation pair from the tab
 * ordinals.
 */
package com.talrerel.osmose.android.activities.chooser

import com.talrerel.osmose.android.activities.BaseActivity
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.catalog.ItemView
import com.talrerel.osmose.android.presentation.partchooser.catalog.TabType
import com.talrerel.osmose.android.presentation.partchooser.catalog.TabsListener
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import kotlin.properties.Delegates

class MultiCatalog(
    instanceKey : ActivityType.ControllerType
) : BaseFragment(instanceKey), ItemView {

    /**
     * True when the bottom UI is enabled or the fullscreen catalog resource flag is set.
     */
    var fullscreen : Boolean = false
    val controllers : ControllerHolder = ControllerHolder()
    val enabledTabs : MutableList<TabType> = mutableListOf()
    private val tabOrder : Comparator<TabType> = TabOrderComparator

    var tabAnimations : Pair<Int, Int> = Pair(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast)

    /**
     * Going to a tab of equal or lower ordinal picks the right-slide pair, a higher one the
     * left-slide pair, e.g. 2 to 0 slides right. Setting the same tab changes nothing.
     */
    private val currentTabDelegate = Delegates.observable(TabType.CATALOG) { _, old, new ->
        if (new != old) {
            tabAnimations = if (new.ordinal <= old.ordinal) {
                (R.anim.slide_in_right_fast to R.anim.slide_out_right_fast)
            }
            else {
                (R.anim.slide_in_left_fast to R.anim.slide_out_left_fast)
            }

            // Used only to call refreshTabs on each listener; the mapped list is discarded.
            controllers.controllers.map {
                it.refreshTabs()
            }
        }
    }
    var currentTab : TabType by currentTabDelegate

    /**
     * Setting the item to null removes COLLECTION if present; a non-null value adds it if missing.
     * Other sets change nothing.
     */
    val collectionItemDelegate = Delegates.observable<NavigationRequest?>(null) { _, _, new ->
        if (new == null && enabledTabs.contains(TabType.COLLECTION)) {
            removeTab(TabType.COLLECTION)
        }
        else if(new != null && !enabledTabs.contains(TabType.COLLECTION)) {
            addTab(TabType.COLLECTION)
        }
    }
    var collectionItem : NavigationRequest? by collectionItemDelegate

    override fun attach(baseActivity: BaseActivity) {
        super.attach(baseActivity)

        fullscreen = isBottomUiEnabled() || getBooleanResource(R.bool.enable_configurator_fullscreen_catalog)
        addTab(TabType.CATALOG)
        DataLayer.configurations()
        if (ModelConfiguration.enableConfiguratorBookmarks) {
            addTab(TabType.BOOKMARKS)
        }

        // Covers an item assigned before attach, when the delegate already fired but COLLECTION
        // may not yet be listed.
        if (collectionItem != null) {
            addTab(TabType.COLLECTION)
        }
    }

    /**
     * Adding an existing tab is a no-op. Otherwise the list is re-sorted into declaration order
     * and each listener is told which tab was added.
     */
    private fun addTab(tab : TabType) {
        if(!enabledTabs.contains(tab)) {
            enabledTabs.add(tab)
            enabledTabs.sortWith(tabOrder)
            controllers.controllers.forEach {
                it.availableTabsChange(addedTab = tab)
            }
        }
    }

    /**
     * If the removed tab was current, switching to CATALOG fires the currentTab observer, and its
     * refresh runs before the listeners hear of the removal.
     */
    private fun removeTab(tab : TabType) {
        if(enabledTabs.remove(tab)) {
            if (currentTab == tab) {
                currentTab = TabType.CATALOG
            }
            controllers.controllers.forEach {
                it.availableTabsChange(removedTab = tab)
            }
        }
    }

    // Keeps tabs in the order in which TabType declares them
    private object TabOrderComparator : Comparator<TabType> {
        /**
         * Null arguments throw; the list only ever holds non-null tabs.
         */
        override fun compare(o1: TabType?, o2: TabType?): Int {
            return o1!!.ordinal.compareTo(o2!!.ordinal)
        }
    }

    /**
     * A set, so a listener added twice is still notified once per change.
     */
    class ControllerHolder {
        @JvmField
        val controllers : MutableSet<TabsListener> = mutableSetOf()
    }
}
