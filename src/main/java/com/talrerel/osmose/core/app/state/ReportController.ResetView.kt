package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs resetView on the controller.
 */
class ResetView(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.resetView()
    }
}
