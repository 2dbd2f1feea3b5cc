package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs refreshHeaders on the controller.
 */
class RefreshHeaders(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.refreshHeaders()
    }
}
