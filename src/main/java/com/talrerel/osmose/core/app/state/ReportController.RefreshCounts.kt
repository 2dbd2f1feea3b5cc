package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs refreshCounts on the controller.
 */
class RefreshCounts(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.refreshCounts()
    }
}
