package com.talrerel.osmose.core.app.state

/**
 * Zero-argument callback that loads furniture data with the detail flag true.
 */
class LoadWithDetail(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.loadFurnitureData(true)
    }
}
