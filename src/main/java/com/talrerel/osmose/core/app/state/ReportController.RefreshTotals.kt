package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs refreshTotals on the controller.
 */
class RefreshTotals(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.refreshTotals()
    }
}
