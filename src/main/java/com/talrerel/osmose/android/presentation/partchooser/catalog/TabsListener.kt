package com.talrerel.osmose.android.presentation.partchooser.catalog

/** To be implemented by the view holding the tabs. */
interface TabsListener {
    fun refreshTabs()
    /**
     * Both tabs default to null, so callers can report a change without naming either tab.
     */
    fun availableTabsChange(
        addedTab: TabType? = null,
        removedTab: TabType? = null,
    )
}
