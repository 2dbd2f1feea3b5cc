package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.app.state.ReportController.ReportScope.CURRENT_FURNITURE_DETAILED

/**
 * Zero-argument callback that loads furnitures with the CURRENT_FURNITURE_DETAILED scope.
 */
class LoadCurrentFurnitureDetailed(
    private val controller: ReportController
) : () -> Unit {
    override fun invoke() {
        controller.loadFurnitures(CURRENT_FURNITURE_DETAILED)
    }
}
