package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs refreshDetails on the controller.
 */
class RefreshDetails(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.refreshDetails()
    }
}
