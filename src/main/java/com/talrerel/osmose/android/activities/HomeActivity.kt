/*
 * Sets up the home screen activity. It adds the home controller and two catalog-in-home
 * controllers to the section types inherited from the base class. It shows a single HomeFragment
 * and, unless a resource flag turns it off, a help menu. Refresh and video-dismissal events go to
 * the controller registered for ControllerType.HOME, which must be a HomeView.
 */
package com.talrerel.osmose.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.talrerel.osmose.android.activities.home.HomeFragment
import com.talrerel.osmose.android.analytics.AnalyticsTracker
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType
import com.talrerel.osmose.android.presentation.partchooser.HomeView
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.BugReports
import com.talrerel.osmose.android.util.video.VideoFragment
import com.talrerel.osmose.android.view.NavigationItem

class HomeActivity : BaseActivity(), VideoFragment.VideoFragmentListener {

    companion object {

        fun createIntent(parent: Activity): Intent {
            return Intent(parent, HomeActivity::class.java)
        }
    }

    /**
     * The list returned by super is changed in place, so the three types are added after the ones
     * the base class provides.
     */
    override fun getSectionTypes(): MutableList<ControllerType> {
        val listKeys = super.getSectionTypes()
        listKeys.add(ControllerType.HOME)
        listKeys.add(ControllerType.CATALOG_IN_HOME_PRIMARY)
        listKeys.add(ControllerType.CATALOG_IN_HOME_SECONDARY)
        return listKeys
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        setToolbarTitle(getString(R.string.back))
        // Fragments are restored with the activity after recreation, so the tag check stops a
        // second HomeFragment from being added.
        if (supportFragmentManager.findFragmentByTag("HomeFragmentTag") == null) {
            showFragment(HomeFragment(), "HomeFragmentTag")
        }
        // The help menu is added only when the flag is false.
        if (!resources.getBoolean(R.bool.disable_app_navigation_help)) {
            addMenuItem(R.menu.help)
        }
    }

    override fun onStart() {
        // The home navigation item is selected before the base onStart runs.
        selectNavigationItem(NavigationItem.forType(NavigationItem.NavigationType.HOME))
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // The screen is tracked on every resume, not only when the activity is first created.
        AnalyticsTracker.trackScreen(AnalyticsTracker.Page.HOME)
        BugReports.checkDownloads(subscriptions, this, this)
    }

    /**
     * The base refresh runs first, then the HOME controller is reset. The cast needs that
     * controller to be a HomeView.
     */
    override fun refreshHomeController() {
        super.refreshHomeController()
        (getController(ControllerType.HOME) as HomeView).reset()
    }

    override fun onToolbarItemClick(item: MenuItem): Boolean {
        // A help click is consumed by returning true and starts the showcase for the given id.
        // Every other item goes to the base handler.
        return if (item.itemId == R.id.menu_open_help) {
            requestShowcase("HOME_SCREEN_CATALOG_ID")
            true
        } else {
            super.onToolbarItemClick(item)
        }
    }

    override fun onVideoDismissed() {
        (getController(ControllerType.HOME) as HomeView).onVideoDismissed()
    }
}
