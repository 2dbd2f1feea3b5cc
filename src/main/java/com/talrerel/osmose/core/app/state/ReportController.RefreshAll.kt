package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs refreshAll on the controller.
 */
class RefreshAll(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.refreshAll()
    }
}
