package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.app.state.ReportController.ReportScope.ALL_FURNITURES_DETAILED

/**
 * Zero-argument callback that loads furnitures with the ALL_FURNITURES_DETAILED scope.
 */
class LoadAllFurnituresDetailed(
    private val controller: ReportController
) : () -> Unit {
    override fun invoke() {
        controller.loadFurnitures(ALL_FURNITURES_DETAILED)
    }
}
