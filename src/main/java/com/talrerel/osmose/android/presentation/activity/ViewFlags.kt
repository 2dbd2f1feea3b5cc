package com.talrerel.osmose.android.presentation.activity

/** Simple interface for view with a few boolean properties. */
interface ViewFlags {
    /**
     * Read-only here, and implementers decide how each flag is derived.
     */
    val isVisible: Boolean
    val isEnabled: Boolean
    val isSelected: Boolean
}
