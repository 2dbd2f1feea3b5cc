package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that runs reloadConfigurations on the controller.
 */
class ReloadConfigurations(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.reloadConfigurations()
    }
}
