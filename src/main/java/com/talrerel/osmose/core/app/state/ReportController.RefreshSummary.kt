package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs refreshSummary on the controller.
 */
class RefreshSummary(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.refreshSummary()
    }
}
